package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.FavoriteDO;

import java.util.List;
import java.util.Set;

/**
 * 收藏相关方法接口类
 */
public interface FavoriteService {

    /**
     * @param unionId 用户unionId
     * @param keyword 搜索关键词
     * @param isOwn 是否是个人空间
     * @return 收藏列表
     */
    List<AnalysisVO> getFavoriteList(String unionId, String keyword, boolean isOwn);

    /**
     * Takes datacenterId as a String, with a boolean own flag.
     */
    boolean hasFavoriteAnalysis(String unionID, String datacenterId, boolean own);

    /**
     * 收藏或取消收藏指定的分析
     * 
     * @param analysisId 关联分析id
     * @param unionId unionId 值
     * @return 收藏表id
     */
    long updateFavorite(long analysisId, String unionId);

    /**
     * 根据关联分析id删除收藏
     *
     * @param analysisId 待删除的关联分析
     */
    void deleteByAnalysisId(long analysisId);

    /**
     * 根据关联分析id与指定unionId删除收藏
     *
     * @param analysisId 关联分析id
     * @param userUnionIds 用户unionId集合
     */
    void deleteByAnalysisIdAndUnionIds(long analysisId, Set<String> userUnionIds);

    /**
     * 取消收藏指定分析列表
     * 
     * @param analysisIds 分析id列表
     * @param unionId user unionId
     */
    void cancelFavorites(List<Long> analysisIds, String unionId);

    /**
     * Returns nothing, unlike updateFavorite, which returns the favorite id.
     */
    void saveOrUpdate(FavoriteDO favoriteDO);

    void updateOrder(FavoriteDO favoriteDO);

    /**
     * Returns a single FavoriteDO for one analysis and one unionId.
     */
    FavoriteDO getByAnalysisIdAndUnionId(long id,String unionId);

    List<FavoriteDO> getByAnalysisId(long analysisId);

    /**
     * Takes no unionId; the current one is used instead.
     */
    FavoriteDO getByAnalysisIdAndCurrentUnionId(long analysisId);

    /**
     * List form of getByAnalysisIdAndCurrentUnionId.
     */
    List<FavoriteDO> getByAnalysisIdsAndCurrentUnionId(List<Long> analysisIds);

    /**
     * Takes no arguments and returns analysis ids only.
     */
    List<Long> getAllFavoriteAnalysisIds();
}
