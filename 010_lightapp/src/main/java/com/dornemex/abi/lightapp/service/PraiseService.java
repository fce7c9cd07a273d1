package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.PraiseDO;
import com.dornemex.abi.lightapp.model.share.PraiseVO;

/**
 * 赞信息相关服务接口类
 * 
 */
public interface PraiseService extends CoreBaseService<PraiseDO> {

    /**
     * 依赖于cancel属性，添加/取消赞
     *
     * @param praise 赞信息
     * @return 赞记录的ID值
     */
    long addAndCancel(PraiseVO praise);

    /**
     * 分页查询与给定分享关联的赞的列表
     * 
     * @param targetId 分享ID
     * @param pageable 分页信息
     * @return 赞的列表
     */
    Page<PraiseVO> query(long targetId, Pageable pageable);

    /**
     * 判断给定openId对于给定分享是否已点赞
     * 
     * @param targetId 分享ID
     * @param openId openId的值
     * @return 是否已赞
     */
    boolean isPraised(long targetId, String openId);

    /**
     * Returns the count as an int.
     */
    int getPraises(long targetId);

    /**
     * Takes openId first and the target id second, the reverse of isPraised.
     */
    boolean isPraise(String openId, long sharingTargetId);

}
