/*
 * Base service contract whose saveOrUpdate returns a long for any CoreBaseDO subtype.
 */
package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.CoreBaseDO;

/**
 * 具有起基本CRUD操作的相关方法接口类
 * 
 */
public interface CoreBaseService<DO extends CoreBaseDO> {

    long saveOrUpdate(DO domainObject);
}
