/*
 * Declares the analysis operations: paged and filtered queries, moving to directories, single and
 * batch deletes, saving, importing and overwriting, lookups by analysis id or publish id, and
 * handover between users. Several operations come in pairs whose names differ only by a NotTx
 * suffix. Many queries take a datacenterId string alongside a unionId. Paging appears both as a
 * Pageable returning Page<AnalysisVO> and as plain page and limit integers returning a Map<String,
 * Object>.
 */
package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lightapp.exception.PublishNotFoundException;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisPermissionVO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.ImportAnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.PublishInfoVO;
import com.dornemex.abi.lightapp.model.analysis.YZJAnalysisVO;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.user.UserVO;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分析相关方法接口类
 */
public interface AnalysisService {

    /**
     * 根据条件分页查询Analysis
     * 
     * @param directoryId 指定目录条件，当null时不指定
     * @param keyword 名称查询条件，当null或空时不指定
     * @param startTime 修改时间起始时间，当null时不指定
     * @param pageable 页数、每页结果数
     * @return 查询到的Analysis用户视图列表、总结果数、总页数
     */
    Page<AnalysisVO> query(Long directoryId, String keyword, Date startTime, Pageable pageable);

    /**
     * 更新AnalysisId所指向的对象 的 directoryId 属性值
     *
     * @param analysisId 需要更新的分析id
     * @param directoryIds 目录的id集合
     */
    void updateDirectoryId(long analysisId, Set<Long> directoryIds);

    /**
     * 更新分析缩略图
     * 
     * @param analysisId 需要更新的分析id
     * @param thumbnail 缩略图信息
     */ 
    void updateThumbnail(long analysisId, String thumbnail);

    /**
     * 对一组AnalysisId指向的Analysis批量执行移动至otherDirectoryId所指向的Directory的操作
     *
     * @param analysisIds 需要移动至指定目录的分析id集合
     * @param directoryId 目标目录id
     */
    List<Long> moveToOtherDirectory(List<Long> analysisIds, long directoryId);

    /**
     * 对一组AnalysisId指向的Analysis批量执行删除操作
     *
     * @param analysisIds 需要删除的分析id
     * @param unionId unionId值
     */
    List<Long> batchDelete(List<Long> analysisIds, String unionId);

    /**
     * delete, deleteNotTx and deleteById all take a long analysis id and a boolean flag.
     */
    void delete(long analysisId, boolean isDeleted);

    void deleteNotTx(long analysisId, boolean isDeleted);

    /**
     * Takes publish id strings rather than the long analysis ids that batchDelete uses, and
     * returns nothing.
     */
    void batchDeleteByPublishIds(List<String> publishIds);

    Map<String, Map<String, String>> batchLoadByPublishIds(List<String> publishIds, boolean isDeleted);

    /**
     * Only this save declares the checked PublishNotFoundException, so callers must catch or
     * rethrow it, unlike overWrite.
     */
    AnalysisDO saveOrUpdate(AnalysisPermissionVO vo) throws PublishNotFoundException;

    /**
     * 分析覆盖导入
     *
     * @param vo 用户分析表配置
     * @return 覆盖导入后的分析
     */
    AnalysisDO overWrite(AnalysisPermissionVO vo);

    /**
     * Returns a primitive long, whereas saveOrUpdate returns the AnalysisDO.
     */
    long saveAnalysisNotTx(AnalysisDO analysis);

    /**
     *
     * @param unionId 用户id
     * @param list 分析发布id
     * @param b 是否直接覆盖
     */
    Map<String, String> saveAnalysisList(String unionId, List<ImportAnalysisVO> list, Boolean b);

    AnalysisVO getAnalysisWithSSOUrl(long analysisId, boolean authCheck);

    AnalysisVO getAnalysis(long analysisId, boolean authCheck);

    /**
     * Overloads getAnalysisWithSSOUrl by parameter: a long id with authCheck returns an
     * AnalysisVO, while a publish id string returns an AnalysisDO.
     */
    AnalysisDO getAnalysisWithSSOUrl(String publishId);

    AnalysisDO getIgnoreIsDeleted(long analysisId);

    boolean checkDuplicateName(Long directoryId, String name);

    /**
     * Overloads checkDuplicateName: the other form checks one name in a directory and returns a
     * boolean, while this one takes a unionId and an import list and returns a list.
     */
    List<ImportAnalysisVO> checkDuplicateName(String unionId, List<ImportAnalysisVO> publishIds, Boolean b);


    /**
     * unionId is a Long here but a String in the other list queries.
     */
    Page<AnalysisVO> getOwnAnalysisList(Long unionId, Pageable pageable, String name,boolean isExport, String datacenterId);

    /**
     * Paging arrives as Integer page and limit together with a sort name and type. Results come
     * back as an untyped Map<String, Object>.
     */
    Map<String, Object> getOwnAnalysisListOnCondition(Long unionId, String name,String status,Integer page,Integer limit,String sortName,String sortType, String datacenterId);

    Map<String, Object> getAllAnalysisList(List<Long> tid,String unionId, Date startTime, String name, Pageable page, String datacenterId);

    List<AnalysisDO> getAllUserAnalysisList(String unionId, String term);

    List<AnalysisVO> getAllAnalysisVOs(String unionId, Date updateTime, String datacenterId);

    /**
     * These overloads differ only in the first parameter: a unionId String or a list of directory
     * ids.
     */
    List<AnalysisVO> getAllAnalysisVOs(List<Long> directoryId, Date updateTime, String datacenterId);

    List<YZJAnalysisVO> getAnalysisList(Boolean expand, Boolean isDeleted, List<Long> analysisIds);

    /**
     * isDelete is a String here, not a boolean like the other delete flags.
     */
    Map<String, Object> getOwnAnalysisIdList(String unionId, String term, String datacenterId, String isDelete);

    void deleteById(long analysisId, boolean isDelete);

    Map<String, Set<AnalysisDO>> collectDemoMapByUnionIds(Set<String> demoUnionIds);

    Map<Long, Set<Long>> collectDirMapByPublishIds(List<String> publishIds);

    List<String> getLogicDeletedPublishIds(String unionId, String keyword, String datacenterId);

    AnalysisDO  findByDirectoryIdAndName(Long directoryId, String name);

    void rollBack(List<String> cancelRelationList);

    /**
     * 删除大缩略图
     */
    void deleteLargeThumb(List<String> largeThumbs);

    Map<String, Set<String>> batchUpdateLappAnalysis(List<PublishInfoVO> publishInfoVOS);

    List<String> getAllPublishIds(String unionId, String datacenterId);

    String getAnalysisVOUrl(AnalysisDO analysis);

    Map<String, Map<String, String>> loadByUserAndPublishIds(List<String> publishIds, List<UserVO> toUserVos);

    void handover(List<String> publishIds, List<UserVO> fromUserVos, List<UserVO> toUserVos);

    /**
     * pageIndex and pageSize are boxed Integers, so they may arrive as null.
     */
    Map<String, Object> getAnalysisInfosByDirIds(List<Long> dirIds, String unionId, String datacenterId, Integer pageIndex, Integer pageSize);

    List<AnalysisVO> getAnalysisInfosByPublishIds(List<String> publishIds);

    /**
     * Declares the checked AbstractIntegratedException and SQLException, which callers must
     * handle.
     */
    Map<String, Integer> getPublishCountAggPath(String keyword, String unionId, String datacenterId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据分析发布ID、目录ID和每页大小加载对应的页码索引。
     *
     * @param publishId 分析发布ID
     * @param directoryId 目录ID
     * @param pageSize 每页大小
     * @return 对应的页码索引
     */
    int loadPageIndexByPublishId(String publishId, Long directoryId, int pageSize);

}
