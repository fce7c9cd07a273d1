/*
 * Records likes on share targets, at most one per openId and target. addAndCancel is the toggle
 * entry point, and it takes the openId from the user context. Query and count methods load every
 * like of a target and then page or count in memory.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.PageImpl;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.PraiseDO;
import com.dornemex.abi.lightapp.model.share.PraiseVO;
import com.dornemex.abi.lightapp.repository.PraiseRepository;
import com.dornemex.abi.lightapp.service.PraiseService;
import com.dornemex.abi.lightapp.util.PageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 赞服务：每个用户对每个分享对象最多一条赞
 */
public class PraiseServiceImpl implements PraiseService {

    private PraiseRepository praiseRepository;

    /**
     * Created on first use and reused afterwards.
     */
    private PraiseRepository getPraiseRepository() {
        if (praiseRepository == null) {
            praiseRepository = new PraiseRepository();
        }
        return praiseRepository;
    }

    @Override
    public long saveOrUpdate(PraiseDO domainObject) {
        return getPraiseRepository().saveOrUpdate(domainObject);
    }

    @Override
    public long addAndCancel(PraiseVO praise) {
        String openId = ContextManager.get().getUserContext().getExternalUserId();
        PraiseDO existed = getPraiseRepository().findBySharingTargetIdAndOpenId(praise.getSharingTargetId(), openId);
        // Cancel removes the existing like and returns its id. Returns 0 when there was nothing to
        // cancel.
        if (praise.isCancel()) {
            if (existed == null) {
                return 0;
            }
            getPraiseRepository().deleteById(existed.getId());
            return existed.getId();
        }
        // A repeated like returns the existing id instead of inserting a duplicate.
        if (existed != null) {
            return existed.getId();
        }
        PraiseDO praiseDO = new PraiseDO();
        praiseDO.setSharingTargetId(praise.getSharingTargetId());
        praiseDO.setOpenId(openId);
        // Name and avatar come from the request, not from the user context.
        praiseDO.setUserName(praise.getUserName());
        praiseDO.setAvatar(praise.getAvatar());
        return saveOrUpdate(praiseDO);
    }

    @Override
    public Page<PraiseVO> query(long targetId, Pageable pageable) {
        List<PraiseVO> vos = new ArrayList<PraiseVO>();
        for (PraiseDO praiseDO : getPraiseRepository().findBySharingTargetId(targetId)) {
            PraiseVO praiseVO = new PraiseVO();
            praiseVO.setId(praiseDO.getId());
            praiseVO.setSharingTargetId(praiseDO.getSharingTargetId());
            praiseVO.setOpenId(praiseDO.getOpenId());
            praiseVO.setUserName(praiseDO.getUserName());
            praiseVO.setAvatar(praiseDO.getAvatar());
            praiseVO.setCreateTime(praiseDO.getCreateTime());
            vos.add(praiseVO);
        }
        // The total is the count of all likes for the target, not the size of the returned page.
        List<PraiseVO> subList = PageUtil.subList(pageable, vos);
        return new PageImpl<PraiseVO>(subList == null ? new ArrayList<PraiseVO>() : subList, pageable, vos.size());
    }

    @Override
    public boolean isPraised(long targetId, String openId) {
        return getPraiseRepository().findBySharingTargetIdAndOpenId(targetId, openId) != null;
    }

    @Override
    public int getPraises(long targetId) {
        // Loads every like to count them.
        return getPraiseRepository().findBySharingTargetId(targetId).size();
    }

    @Override
    public boolean isPraise(String openId, long sharingTargetId) {
        // Same check as isPraised with the arguments in the other order.
        return isPraised(sharingTargetId, openId);
    }
}
