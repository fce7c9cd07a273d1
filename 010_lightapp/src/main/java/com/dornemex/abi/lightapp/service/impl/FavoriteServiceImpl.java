/*
 * Manages per-user favorites of analyses. Each record is keyed by analysis id and unionId and
 * carries a favorite flag. Records are turned off rather than deleted, except by the explicit
 * delete methods. List methods load favorites by unionId and then fetch each analysis one by one.
 * Methods without a unionId parameter take it from the user context.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.FavoriteDO;
import com.dornemex.abi.lightapp.repository.AnalysisRepository;
import com.dornemex.abi.lightapp.repository.FavoriteRepository;
import com.dornemex.abi.lightapp.service.FavoriteService;
import com.dornemex.abi.lightapp.util.BeanUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 收藏服务：每个用户对每个分析一条收藏记录
 */
public class FavoriteServiceImpl implements FavoriteService {

    private FavoriteRepository favoriteRepository;

    private AnalysisRepository analysisRepository;

    /**
     * Created on first use and reused; the analysis repository getter below works the same way.
     */
    private FavoriteRepository getFavoriteRepository() {
        if (favoriteRepository == null) {
            favoriteRepository = new FavoriteRepository();
        }
        return favoriteRepository;
    }

    private AnalysisRepository getAnalysisRepository() {
        if (analysisRepository == null) {
            analysisRepository = new AnalysisRepository();
        }
        return analysisRepository;
    }

    private String getCurrentUnionId() {
        return ContextManager.get().getUserContext().getUnionId();
    }

    /**
     * keyword 为分析名称的搜索词，"all"或空表示全部；isOwn 时只含本人的分析
     */
    @Override
    public List<AnalysisVO> getFavoriteList(String unionId, String keyword, boolean isOwn) {
        List<AnalysisVO> result = new ArrayList<AnalysisVO>();
        // Favorites whose analysis no longer exists are skipped. With isOwn set, analyses owned by
        // another unionId are skipped too.
        for (FavoriteDO favoriteDO : getFavoriteRepository().findFavoriteByUnionId(unionId)) {
            AnalysisDO analysisDO = getAnalysisRepository().findById(favoriteDO.getAnalysisId());
            if (analysisDO == null || (isOwn && !unionId.equals(analysisDO.getUnionId()))) {
                continue;
            }
            // The keyword is a case-sensitive substring test on the name. A blank keyword or "all"
            // disables it, and an analysis with no name fails any real keyword.
            if (StringUtils.isNotBlank(keyword) && !"all".equals(keyword)
                    && (analysisDO.getName() == null || !analysisDO.getName().contains(keyword))) {
                continue;
            }
            AnalysisVO analysisVO = new AnalysisVO();
            BeanUtils.copyProperties(analysisDO, analysisVO);
            analysisVO.setFavorite(true);
            // seq is set after filtering, so it runs 1, 2, 3 with no gaps. Example: three
            // favorites where the second is filtered out get seq 1 and 2.
            analysisVO.setSeq(result.size() + 1);
            result.add(analysisVO);
        }
        return result;
    }

    @Override
    public boolean hasFavoriteAnalysis(String unionID, String datacenterId, boolean own) {
        // Stops at the first favorite whose analysis still exists and, when own is set, belongs to
        // unionID.
        for (FavoriteDO favoriteDO : getFavoriteRepository().findFavoriteByUnionId(unionID)) {
            AnalysisDO analysisDO = getAnalysisRepository().findById(favoriteDO.getAnalysisId());
            if (analysisDO != null && (!own || unionID.equals(analysisDO.getUnionId()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long updateFavorite(long analysisId, String unionId) {
        // Toggles by key. The first call creates the record as favorited with seq 0 and the user
        // as source. Each later call flips the flag, so calls alternate between on and off.
        // Returns what saveOrUpdate reports.
        FavoriteDO favoriteDO = getFavoriteRepository().findByAnalysisIdAndUnionId(analysisId, unionId);
        if (favoriteDO == null) {
            favoriteDO = new FavoriteDO();
            favoriteDO.setAnalysisId(analysisId);
            favoriteDO.setUnionId(unionId);
            favoriteDO.setSourceUnionId(unionId);
            favoriteDO.setSeq(0L);
            favoriteDO.setFavorite(true);
        } else {
            favoriteDO.setFavorite(!favoriteDO.isFavorite());
        }
        return getFavoriteRepository().saveOrUpdate(favoriteDO);
    }

    @Override
    public void deleteByAnalysisId(long analysisId) {
        getFavoriteRepository().deleteByAnalysisId(analysisId);
    }

    @Override
    public void deleteByAnalysisIdAndUnionIds(long analysisId, Set<String> userUnionIds) {
        // Issues one delete per unionId; the set must not be null.
        for (String unionId : userUnionIds) {
            getFavoriteRepository().deleteByAnalysisIdAndUnionId(analysisId, unionId);
        }
    }

    @Override
    public void cancelFavorites(List<Long> analysisIds, String unionId) {
        for (Long analysisId : analysisIds) {
            FavoriteDO favoriteDO = getFavoriteRepository().findByAnalysisIdAndUnionId(analysisId, unionId);
            // Only records that are currently favorited are written. Missing records are never
            // created, so repeated calls change nothing.
            if (favoriteDO != null && favoriteDO.isFavorite()) {
                favoriteDO.setFavorite(false);
                getFavoriteRepository().saveOrUpdate(favoriteDO);
            }
        }
    }

    /**
     * 当前用户收藏或取消收藏：已有记录时切换收藏状态
     */
    @Override
    public void saveOrUpdate(FavoriteDO favoriteDO) {
        // The key always uses the context unionId, whatever unionId the argument carries.
        String unionId = getCurrentUnionId();
        FavoriteDO existed = getFavoriteRepository().findByAnalysisIdAndUnionId(favoriteDO.getAnalysisId(), unionId);
        if (existed == null) {
            favoriteDO.setUnionId(unionId);
            // A caller-supplied sourceUnionId is kept; otherwise the current user is recorded as
            // the source.
            if (favoriteDO.getSourceUnionId() == null) {
                favoriteDO.setSourceUnionId(unionId);
            }
            favoriteDO.setFavorite(true);
            getFavoriteRepository().saveOrUpdate(favoriteDO);
        } else {
            // An existing record flips its flag and takes sharingTargetId and seq from the
            // argument, overwriting the stored values.
            existed.setFavorite(!existed.isFavorite());
            existed.setSharingTargetId(favoriteDO.getSharingTargetId());
            existed.setSeq(favoriteDO.getSeq());
            getFavoriteRepository().saveOrUpdate(existed);
        }
    }

    @Override
    public void updateOrder(FavoriteDO favoriteDO) {
        // Unlike saveOrUpdate, this matches on the unionId carried by the argument. It only
        // changes seq and does nothing when no record exists.
        FavoriteDO existed = getFavoriteRepository().findByAnalysisIdAndUnionId(favoriteDO.getAnalysisId(),
                favoriteDO.getUnionId());
        if (existed != null) {
            existed.setSeq(favoriteDO.getSeq());
            getFavoriteRepository().saveOrUpdate(existed);
        }
    }

    @Override
    public FavoriteDO getByAnalysisIdAndUnionId(long id, String unionId) {
        return getFavoriteRepository().findByAnalysisIdAndUnionId(id, unionId);
    }

    @Override
    public List<FavoriteDO> getByAnalysisId(long analysisId) {
        return getFavoriteRepository().findByAnalysisId(analysisId);
    }

    @Override
    public FavoriteDO getByAnalysisIdAndCurrentUnionId(long analysisId) {
        return getFavoriteRepository().findByAnalysisIdAndUnionId(analysisId, getCurrentUnionId());
    }

    @Override
    public List<FavoriteDO> getByAnalysisIdsAndCurrentUnionId(List<Long> analysisIds) {
        List<FavoriteDO> result = new ArrayList<FavoriteDO>();
        String unionId = getCurrentUnionId();
        // One lookup per id. Ids with no record are left out, and the result keeps the input
        // order.
        for (Long analysisId : analysisIds) {
            FavoriteDO favoriteDO = getFavoriteRepository().findByAnalysisIdAndUnionId(analysisId, unionId);
            if (favoriteDO != null) {
                result.add(favoriteDO);
            }
        }
        return result;
    }

    @Override
    public List<Long> getAllFavoriteAnalysisIds() {
        List<Long> result = new ArrayList<Long>();
        // Returns whatever findFavoriteByUnionId returns, with no extra check of the favorite flag
        // here.
        for (FavoriteDO favoriteDO : getFavoriteRepository().findFavoriteByUnionId(getCurrentUnionId())) {
            result.add(favoriteDO.getAnalysisId());
        }
        return result;
    }
}
