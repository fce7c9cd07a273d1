/*
 * Saves or updates a SharingTargetDO, returning a long, and logically deletes one by its id.
 */
package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.share.SharingTargetDO;

/**
 * 分享关联对象相关服务接口类
 * 
 */
public interface SharingTargetService {

    long saveOrUpdate(SharingTargetDO sharingTargetDO);

    void logicDelete(long sharingTargetId);
}
