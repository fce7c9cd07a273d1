package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.model.share.SharingVO;

/**
 * 分享相关服务接口类
 */
public interface SharingService {

    /**
     * Returns an int count for the given String key.
     */
    int countByCreatorId(String key);

    /**
     * targetId is boxed here, while findBySharingTargetId takes a primitive long and returns a
     * SharingDO.
     */
    SharingVO getBySharingTargetId(Long targetId, String openId);

    Page<SharingVO> query(String openId, Pageable pageable);

    /**
     * 根据SharingId获得Sharing
     * 
     * @param sharingId sharing的id值
     * @return 查询到的sharing
     */
    SharingDO findById(long sharingId);

    /**
     * Returns a long rather than void; deleteNotTx has the same signature.
     */
    long delete(long sharingId);

    long deleteNotTx(long sharingId);

    long saveOrUpdate(SharingVO sharingVO);

    /**
     * @param sharingVO 分享信息
     * @param senderOpenId 添加人的openId
     * @param senderUnionId 添加人的unionId
     * @return 新增数据的id
     */
    long add(SharingVO sharingVO, String senderOpenId, String senderUnionId);

    /**
     * @param targetId 分享分析id
     * @return 受影响的行数
     */
    long deleteAllShareByAnalysisId(long targetId);

    /**
     * Takes a primitive long and returns a SharingDO, unlike getBySharingTargetId.
     */
    SharingDO findBySharingTargetId(long targetId);
}
