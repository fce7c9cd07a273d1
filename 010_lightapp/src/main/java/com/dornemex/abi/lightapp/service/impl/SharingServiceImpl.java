/*
 * Manages shares of an analysis. A SharingDO record holds the analysis and the creator, and
 * SharingTargetDO records point back to it by sharing id; a share link identifies a target, not
 * the sharing. Repositories are created lazily and kept in fields, so every method reaches them
 * through the getters. add saves the sharing and then its target in one transaction and returns
 * the target id. delete wraps deleteNotTx in a transaction, which soft-deletes targets before the
 * sharing. Reads go through toVO, which also fetches the analysis name and url, even for an
 * analysis that has been soft-deleted.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.TXManageHelper;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.PageImpl;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.model.share.SharingTargetDO;
import com.dornemex.abi.lightapp.model.share.SharingVO;
import com.dornemex.abi.lightapp.repository.AnalysisRepository;
import com.dornemex.abi.lightapp.repository.SharingRepository;
import com.dornemex.abi.lightapp.repository.SharingTargetRepository;
import com.dornemex.abi.lightapp.service.SharingService;
import com.dornemex.abi.lightapp.util.PageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享服务：一次分享（SharingDO）及其分享对象（SharingTargetDO），分享链接以分享对象id标识
 */
public class SharingServiceImpl implements SharingService {

    private SharingRepository sharingRepository;

    private SharingTargetRepository sharingTargetRepository;

    private AnalysisRepository analysisRepository;

    /**
     * Creates the repository on the first call only. The other two getters follow the same
     * pattern, so each field stays null until some method needs it.
     */
    private SharingRepository getSharingRepository() {
        if (sharingRepository == null) {
            sharingRepository = new SharingRepository();
        }
        return sharingRepository;
    }

    private SharingTargetRepository getSharingTargetRepository() {
        if (sharingTargetRepository == null) {
            sharingTargetRepository = new SharingTargetRepository();
        }
        return sharingTargetRepository;
    }

    private AnalysisRepository getAnalysisRepository() {
        if (analysisRepository == null) {
            analysisRepository = new AnalysisRepository();
        }
        return analysisRepository;
    }

    @Override
    public int countByCreatorId(String key) {
        // Loads every sharing of the creator and counts them in memory instead of running a count
        // query.
        return getSharingRepository().findByCreatorId(key).size();
    }

    @Override
    public SharingVO getBySharingTargetId(Long targetId, String openId) {
        // A null id, a missing or soft-deleted target, or a target whose sharing no longer exists
        // all return null rather than throwing.
        if (targetId == null) {
            return null;
        }
        SharingTargetDO sharingTargetDO = getSharingTargetRepository().findById(targetId);
        if (sharingTargetDO == null || sharingTargetDO.isDeleted()) {
            return null;
        }
        SharingDO sharingDO = getSharingRepository().findById(sharingTargetDO.getSharingId());
        if (sharingDO == null) {
            return null;
        }
        SharingVO sharingVO = toVO(sharingDO);
        sharingVO.setSharingTargetId(sharingTargetDO.getId());
        // The target's stored receiver wins. Only a target saved without a receiver falls back to
        // the caller's openId, so such a link is credited to whoever opens it.
        sharingVO.setReceiverId(sharingTargetDO.getReceiverId() == null ? openId : sharingTargetDO.getReceiverId());
        return sharingVO;
    }

    @Override
    public Page<SharingVO> query(String openId, Pageable pageable) {
        List<SharingVO> vos = new ArrayList<SharingVO>();
        // Converts every sharing of the creator before paging, so the work grows with the
        // creator's total shares rather than with the page size.
        for (SharingDO sharingDO : getSharingRepository().findByCreatorId(openId)) {
            SharingVO sharingVO = toVO(sharingDO);
            List<SharingTargetDO> targets = getSharingTargetRepository().findBySharingId(sharingDO.getId());
            if (!targets.isEmpty()) {
                // Only the first target returned becomes the link id. A sharing with no targets
                // keeps the VO's default target id.
                sharingVO.setSharingTargetId(targets.get(0).getId());
            }
            vos.add(sharingVO);
        }
        List<SharingVO> subList = PageUtil.subList(pageable, vos);
        // PageUtil.subList returns null when the offset is past the end, and that becomes empty
        // content while the total still counts every sharing. For example, with 12 shares and an
        // offset of 12 or more, the content is empty and the total is 12.
        return new PageImpl<SharingVO>(subList == null ? new ArrayList<SharingVO>() : subList, pageable, vos.size());
    }

    @Override
    public SharingDO findById(long sharingId) {
        return getSharingRepository().findById(sharingId);
    }

    @Override
    public long delete(long sharingId) {
        try {
            // Opens the transaction scope. Any exception marks it for rollback and is rethrown
            // wrapped in a RuntimeException, and end runs in finally on both paths.
            TXManageHelper.beginRequired();
            return deleteNotTx(sharingId);
        } catch (Exception e) {
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
    }

    @Override
    public long deleteNotTx(long sharingId) {
        // Targets are soft-deleted before the sharing. Neither call checks that the sharing
        // exists, and the given id is returned either way.
        getSharingTargetRepository().logicDeleteBySharingId(sharingId);
        getSharingRepository().logicDeleteById(sharingId);
        return sharingId;
    }

    @Override
    public long saveOrUpdate(SharingVO sharingVO) {
        // An id of 0 means a new record. An unknown non-zero id also ends with a new SharingDO, so
        // updating a missing sharing inserts one instead of failing.
        SharingDO sharingDO = sharingVO.getId() == 0 ? new SharingDO() : getSharingRepository().findById(sharingVO.getId());
        if (sharingDO == null) {
            sharingDO = new SharingDO();
        }
        // Only these four fields are copied; unlike add, unionId is not set here.
        sharingDO.setAnalysisId(sharingVO.getAnalysisId());
        sharingDO.setCreatorId(sharingVO.getCreatorId());
        sharingDO.setCreatorName(sharingVO.getCreatorName());
        sharingDO.setAvatar(sharingVO.getAvatar());
        return getSharingRepository().saveOrUpdate(sharingDO);
    }

    /**
     * 新增分享及其分享对象，返回分享对象的id（分享链接用）
     */
    @Override
    public long add(SharingVO sharingVO, String senderOpenId, String senderUnionId) {
        try {
            TXManageHelper.beginRequired();
            // The creator comes from the senderOpenId argument, and the VO's creatorId is ignored.
            SharingDO sharingDO = new SharingDO();
            sharingDO.setAnalysisId(sharingVO.getAnalysisId());
            sharingDO.setCreatorId(senderOpenId);
            sharingDO.setCreatorName(sharingVO.getCreatorName());
            sharingDO.setAvatar(sharingVO.getAvatar());
            sharingDO.setUnionId(senderUnionId);
            long sharingId = getSharingRepository().saveOrUpdate(sharingDO);

            SharingTargetDO sharingTargetDO = new SharingTargetDO();
            // The target needs the generated sharing id, so the sharing must be saved first. The
            // target's own generated id is what the method returns.
            sharingTargetDO.setSharingId(sharingId);
            sharingTargetDO.setReceiverId(sharingVO.getReceiverId());
            return getSharingTargetRepository().saveOrUpdate(sharingTargetDO);
        } catch (Exception e) {
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
    }

    @Override
    public long deleteAllShareByAnalysisId(long targetId) {
        long count = 0;
        // Calls deleteNotTx for each sharing without opening a transaction of its own. The count
        // is the number of sharings, not the number of targets.
        for (SharingDO sharingDO : getSharingRepository().findByAnalysisId(targetId)) {
            deleteNotTx(sharingDO.getId());
            count++;
        }
        return count;
    }

    @Override
    public SharingDO findBySharingTargetId(long targetId) {
        return getSharingRepository().findBySharingTargetId(targetId);
    }

    /**
     * Copies the sharing fields, then looks up the analysis including soft-deleted ones, so a
     * share of a deleted analysis still shows its name and url. A missing analysis leaves both
     * fields unset.
     */
    private SharingVO toVO(SharingDO sharingDO) {
        SharingVO sharingVO = new SharingVO();
        sharingVO.setId(sharingDO.getId());
        sharingVO.setAnalysisId(sharingDO.getAnalysisId());
        sharingVO.setCreatorId(sharingDO.getCreatorId());
        sharingVO.setCreatorName(sharingDO.getCreatorName());
        sharingVO.setAvatar(sharingDO.getAvatar());
        AnalysisDO analysisDO = getAnalysisRepository().findByIdAndIgnoreIsDeleted(sharingDO.getAnalysisId());
        if (analysisDO != null) {
            sharingVO.setAnalysisName(analysisDO.getName());
            sharingVO.setUrl(analysisDO.getUrl());
        }
        return sharingVO;
    }
}
