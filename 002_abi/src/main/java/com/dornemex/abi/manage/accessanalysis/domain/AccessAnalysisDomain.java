/*
 * Builds the access-analysis views and Excel exports by turning request filters into paged queries
 * on AccessAnalysisDao and wrapping the rows in AccessAnalysisPaginationVo. Screen queries follow
 * one pattern: count the matching rows, correct the page through PaginationUtil, then fetch one
 * page. Timed-push selections carry config ids, and these are first resolved to publish ids before
 * any count or fetch. Exports must call getDataTotal before getObjectMaps, because the first
 * stores the resolved filters in the shared queryParams map and the second reads them back. Rows
 * published to the light app are renamed locally, and for exports are also enriched by a remote
 * lookup.
 */
package com.dornemex.abi.manage.accessanalysis.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.manage.accessanalysis.dao.AccessAnalysisDao;
import com.dornemex.abi.manage.accessanalysis.exception.ExportNoDataException;
import com.dornemex.abi.manage.accessanalysis.model.AccessAnalysisPaginationVo;
import com.dornemex.abi.manage.accessanalysis.model.DataAccessModel;
import com.dornemex.abi.manage.accessanalysis.model.OperationRecordVo;
import com.dornemex.abi.manage.accessanalysis.model.SelectIdType;
import com.dornemex.abi.manage.accessanalysis.model.TotalRowModel;
import com.dornemex.abi.manage.accessanalysis.model.UserAccessModel;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.target.lapp.LappSyncDomain;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.ExcelExportUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 描述：访问分析领域层
 */
public class AccessAnalysisDomain {

    /**
     * Context of the current user; it is handed to the DAO, the sync domain and the light-app
     * strategy, and checked by checkPermission.
     */
    private UserContext userContext;

    private ITransactionManagement tx;

    private IDBExecutor dbExecutor;

    /**
     * Used only when passed to the light-app strategy while the light-app user context is
     * resolved.
     */
    private IScheduleEngine scheduleEngine;

    /**
     * Created on first use by getAccessAnalysisDao; use that getter rather than reading the field,
     * which may still be null.
     */
    private AccessAnalysisDao accessAnalysisDao;

    /**
     * Filters resolved by getDataTotal for one export and read back by getObjectMaps on every
     * batch of the same export; getDataTotal clears it first, so one instance holds the filters of
     * only one export at a time.
     */
    private Map<String, Object> queryParams;

    /**
     * Built lazily by getLappSyncDomain and used only to read the synced data-center UUID for
     * light-app requests.
     */
    private LappSyncDomain lappSyncDomain;

    /**
     * Overwritten with a fresh registry lookup on each getLappStrategyImpl call, so it holds only
     * the most recent result.
     */
    private ILappStrategy lappStrategy;

    /**
     * First light-app config with a non-blank light-app user id; once set it is reused, and while
     * it stays null each lookup asks the strategy again.
     */
    private PublishLappConfigVO initPublishLappConfigVO;

    /**
     * Light-app user context returned by the strategy; getAnalysisByPublishIds prefers it over the
     * cached config when it has a user id.
     */
    private LappUserContext lappUserContext;

    /**
     * Only the four collaborators are stored here; the DAO, sync domain, strategy and light-app
     * state are all created lazily on first need.
     */
    public AccessAnalysisDomain(IDBExecutor dbExecutor,  ITransactionManagement tx, UserContext userContext, IScheduleEngine scheduleEngine) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * <p>Title: getLappSyncDomain</p>
     * <p>Description: 获取LappSyncDomain</p>
     * @return
     */
    private LappSyncDomain getLappSyncDomain() {
        // Created once and kept for the life of this domain object, so later light-app lookups
        // reuse the same sync domain.
        if (lappSyncDomain == null) {
            lappSyncDomain = new LappSyncDomain(userContext, tx, dbExecutor);
        }
        return lappSyncDomain;
    }

    /**
     * Public lazy getter; every query in this class goes through it, so the DAO is built only when
     * the first query runs.
     */
    public AccessAnalysisDao getAccessAnalysisDao() {
        if (accessAnalysisDao == null) {
            accessAnalysisDao = new AccessAnalysisDao(dbExecutor, userContext);
        }
        return accessAnalysisDao;
    }

    /**
     * The map is created once and then only cleared and refilled, so getObjectMaps sees the keys
     * stored by the last getDataTotal call.
     */
    private Map<String, Object> getQueryParams() {
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        return queryParams;
    }

    /**
     * <p>Title: getNumberOfOperationsByAggUser</p>
     * <p>Description: 根据用户聚合获取操作次数</p>
     * @param userIdList 过滤用户id的list
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public AccessAnalysisPaginationVo getNumberOfOperationsByAggUser(List<String> userIdList, Date startTime, Date endTime, String field, String order, Integer targetPage, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // The count runs before the page query so that PaginationUtil can correct the requested
        // page against the real total.
        Integer count = getAccessAnalysisDao().getNumberOfOperationsCountByAggUser(userIdList, startTime, endTime);
        // The corrected request data supplies the total, page size and target page that go into
        // the result, rather than the raw arguments.
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<UserAccessModel> userAccessModels = null;
        // With no matching rows the page query is skipped and the result carries null data with
        // the corrected paging fields.
        if (requestData.getTotalRow() > 0) {
            // Offset is derived from the corrected page and page size; for example target page 3
            // with page size 20 gives (3 - 1) * 20 = 40.
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            userAccessModels = getAccessAnalysisDao().getNumberOfOperationsByAggUser(userIdList, startTime, endTime, field, order, offset, pageSize);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        // Data is null when the count was zero, so callers must handle a null list as well as an
        // empty one.
        accessAnalysisPaginationVo.setData(userAccessModels);
        return accessAnalysisPaginationVo;
    }

    /**
     * <p>Title: getNumberOfOperationsBySingleUserAggPublish</p>
     * <p>Description: 根据用户聚合获取单个用户不同数据的操作次数</p>
     * @param userId 用户id
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @return
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public AccessAnalysisPaginationVo getNumberOfOperationsBySingleUserAggPublish(String userId, Date startTime, Date endTime, String field, String order, Integer targetPage, Integer pageSize) throws SQLException, AbstractIntegratedException {
        // The count is scoped to one user and grouped by published data, matching the grouping of
        // the page query below.
        Integer count = getAccessAnalysisDao().getNumberOfOperationsCountBySingleUserAggPublish(userId, startTime, endTime);
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<DataAccessModel> dataAccessModels = null;
        if (requestData.getTotalRow() > 0) {
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            // The page query is followed by a rename of light-app rows, done only when rows were
            // actually fetched.
            dataAccessModels = getAccessAnalysisDao().getNumberOfOperationsBySingleUserAggPublish(userId, startTime, endTime, field, order, offset, pageSize);
            // 处理轻应用发布数据的名称
            fixDataLappPublishName(dataAccessModels);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        // As in the other paged queries, data stays null when the count is zero.
        accessAnalysisPaginationVo.setData(dataAccessModels);
        return accessAnalysisPaginationVo;
    }

    /**
     * <p>Title: getOperationRecordBySingleUserAndOperationType</p>
     * <p>Description: 获取单个用户和操作类型的记录</p>
     * @param userId 用户id
     * @param operationType 操作类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public AccessAnalysisPaginationVo getOperationRecordBySingleUserAndOperationType(String userId, String operationType, Date startTime, Date endTime, String field, String order, Integer targetPage, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // The count filters on both the user and the operation type, so the page query below must
        // use the same two filters.
        Integer count = getAccessAnalysisDao().getOperationRecordCountBySingleUserAndOperationType(userId, operationType, startTime, endTime);
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<OperationRecordVo> operationRecordVos = null;
        if (requestData.getTotalRow() > 0) {
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            // Light-app names on these operation rows are trimmed before the page is returned; no
            // remote lookup is made on this screen path.
            operationRecordVos = getAccessAnalysisDao().getOperationRecordBySingleUserAndOperationType(userId, operationType, startTime, endTime, field, order, offset, pageSize);
            // 处理轻应用发布数据的名称
            fixOperationLappPublishName(operationRecordVos);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        accessAnalysisPaginationVo.setData(operationRecordVos);
        return accessAnalysisPaginationVo;
    }

    /**
     * <p>Title: getNumberOfOperationsByAggPublish</p>
     * <p>Description: 根据数据聚合获取操作次数</p>
     * @param selectedValues 前端传递来的查询对象(数据id及发布类型)
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @param spaceType 空间类型
     * @param spaceName 空间名
     * @param userIds 用户id列表
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public AccessAnalysisPaginationVo getNumberOfOperationsByAggPublish(List<SelectIdType> selectedValues,
                                                                        Date startTime, Date endTime,
                                                                        String field, String order,
                                                                        Integer targetPage, Integer pageSize,
                                                                        String spaceType, String spaceName,
                                                                        List<String> userIds) throws AbstractIntegratedException, SQLException {

        // isSelect tells the DAO whether the caller chose specific items; it lets "no filter"
        // (false, all lists null) be told apart from a selection whose resolved lists are empty.
        boolean isSelect = false;
        List<String> publishIds = null;
        List<String> emailPublishIds = null;
        List<String> lappPublishIds = null;
        // An empty or null selection skips the whole split, so every id list stays null and
        // isSelect stays false.
        if (selectedValues != null && selectedValues.size() > 0) {
            isSelect = true;
            publishIds = new ArrayList<>();
            List<String> emailConfigIds = new ArrayList<>();
            List<String> lappConfigIds = new ArrayList<>();
            for (SelectIdType selectIdType : selectedValues) {
                // Each selected item is routed by its path type: email and light-app timed pushes
                // carry config ids that still need resolving, and any other type is taken as a
                // publish id directly.
                if ("emailTimedPush".equals(selectIdType.getPathType())) {
                    emailConfigIds.add(selectIdType.getId());
                } else if ("lappTimedPush".equals(selectIdType.getPathType())) {
                    lappConfigIds.add(selectIdType.getId());
                } else {
                    publishIds.add(selectIdType.getId());
                }
            }
            // Config ids are turned into publish ids through the timed-push logs; the email and
            // light-app lists are resolved separately and both are passed on to the count and the
            // page query.
            emailPublishIds = getAccessAnalysisDao().getEmailTimedLogPublishId(emailConfigIds);
            lappPublishIds = getAccessAnalysisDao().getLappTimedLogPublishId(lappConfigIds);
        }
        // Space type, space name and user ids narrow the count in the same way as the page query
        // below, so the total matches the pages.
        Integer count = getAccessAnalysisDao().getNumberOfOperationsCountByAggPublish(publishIds, emailPublishIds, lappPublishIds, isSelect, startTime, endTime, spaceType, spaceName, userIds);
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<DataAccessModel> dataAccessModels = null;
        // Only a positive corrected total triggers the page query and the light-app name trimming.
        if (requestData.getTotalRow() > 0) {
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            dataAccessModels = getAccessAnalysisDao().getNumberOfOperationsByAggPublish(publishIds, emailPublishIds, lappPublishIds, isSelect, startTime, endTime, spaceType, spaceName, userIds, field, order, offset, pageSize);
            // 处理轻应用发布数据的名称
            fixDataLappPublishName(dataAccessModels);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        accessAnalysisPaginationVo.setData(dataAccessModels);
        return accessAnalysisPaginationVo;
    }

    /**
     * <p>Title: getNumberOfOperationsBySinglePublishAggUser</p>
     * <p>Description: 根据发布路径聚合获取单个数据路径下不同用户的操作次数</p>
     * @param id 发布记录id（定时推送配置id或发布id）
     * @param pubPath 发布类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public AccessAnalysisPaginationVo getNumberOfOperationsBySinglePublishAggUser(String id, String pubPath,
                                   Date startTime, Date endTime, String field, String order,
                                   Integer targetPage, Integer pageSize)
            throws AbstractIntegratedException, SQLException {

        // The id is a timed-push config id or a publish id, depending on pubPath; it is resolved
        // into a list of publish ids first.
        List<String> publishIds = getPublishIdByPathType(id, pubPath);

        Integer count = 0;
        // A timed-push config with no log entries resolves to an empty list; the count then stays
        // 0 and the page query is skipped.
        if (publishIds.size() > 0) {
            count = getAccessAnalysisDao().getNumberOfOperationsCountBySinglePublishAggUser(publishIds, startTime, endTime);
        }
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<UserAccessModel> userAccessModels = null;
        if (requestData.getTotalRow() > 0) {
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            // Rows here are users, so no light-app name trimming is applied to this result.
            userAccessModels = getAccessAnalysisDao().getNumberOfOperationsBySinglePublishAggUser(publishIds, startTime, endTime, field, order, offset, pageSize);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        accessAnalysisPaginationVo.setData(userAccessModels);
        return accessAnalysisPaginationVo;
    }

    /**
     * <p>Title: getOperationRecordBySinglePublishAndOperationType</p>
     * <p>Description: 根据发布对象以及操作类型获取操作记录</p>
     * @param id 发布记录id（定时推送配置id或发布id）
     * @param pubPath 发布类型
     * @param operationType 操作类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public AccessAnalysisPaginationVo getOperationRecordBySinglePublishAndOperationType(String id, String pubPath,
                                       String operationType, Date startTime, Date endTime,
                                       String field, String order,
                                       Integer targetPage, Integer pageSize)
            throws AbstractIntegratedException, SQLException {

        // Same id resolution as the other single-publish queries, so a timed-push config id is
        // expanded to its logged publish ids.
        List<String> publishIds = getPublishIdByPathType(id, pubPath);

        Integer count = 0;
        // An empty id list keeps count at 0, which gives a zero-total result without touching the
        // operation records.
        if (publishIds.size() > 0) {
            count = getAccessAnalysisDao().getOperationRecordCountBySinglePublishAndOperationType(publishIds, operationType, startTime, endTime);
        }
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<OperationRecordVo> operationRecordVos = null;
        if (requestData.getTotalRow() > 0) {
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            operationRecordVos = getAccessAnalysisDao().getOperationRecordBySinglePublishAndOperationType(publishIds, operationType, startTime, endTime, field, order, offset, pageSize);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        accessAnalysisPaginationVo.setData(operationRecordVos);
        return accessAnalysisPaginationVo;
    }

    /**
     * <p>Title: getOperationRecordByUserAndPublish</p>
     * <p>Description: 根据用户与数据获取操作记录</p>
     * @param id 发布记录id（定时推送配置id或发布id）
     * @param pubPath 发布类型
     * @param userId 用户id
     * @param operationType 操作类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param field 排序字段
     * @param order 排序方式
     * @param targetPage 当前页
     * @param pageSize 每页记录数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public AccessAnalysisPaginationVo getOperationRecordByUserAndPublish(String id, String pubPath, String userId,
                                                            String operationType, Date startTime, Date endTime,
                                                            String field, String order,
                                                            Integer targetPage, Integer pageSize)
            throws AbstractIntegratedException, SQLException {
        // Resolves the publish ids for one item; the user and operation-type filters are applied
        // only in the DAO calls below.
        List<String> publishIds = this.getPublishIdByPathType(id, pubPath);

        Integer count = 0;
        // An empty list leaves count at 0, so the query for one user on one publish returns no
        // data.
        if (publishIds.size() > 0) {
            count = getAccessAnalysisDao().getOperationRecordCountByUserAndPublish(publishIds, userId, operationType, startTime, endTime);
        }
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);

        List<OperationRecordVo> operationRecordVos = null;
        if (requestData.getTotalRow() > 0) {
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            operationRecordVos = getAccessAnalysisDao().getOperationRecordByUserAndPublish(publishIds, userId, operationType, startTime, endTime, field, order, offset, pageSize);
        }
        AccessAnalysisPaginationVo accessAnalysisPaginationVo = new AccessAnalysisPaginationVo();
        accessAnalysisPaginationVo.setTotalRow(requestData.getTotalRow());
        accessAnalysisPaginationVo.setPageSize(requestData.getPageSize());
        accessAnalysisPaginationVo.setCurrentPage(requestData.getTargetPage());
        accessAnalysisPaginationVo.setData(operationRecordVos);
        return accessAnalysisPaginationVo;
    }

    /**
     * Maps one id to publish ids by path type; for example ("abc", "emailTimedPush") returns the
     * publish ids logged for email config "abc", while ("abc", any other type) returns the list
     * ["abc"] unchanged.
     */
    private List<String> getPublishIdByPathType(String id, String pubPath)
            throws AbstractIntegratedException, SQLException {
        List<String> publishIds = null;
        List<String> configIds = new ArrayList<>(1);
        configIds.add(id);
        // Only the two timed-push path types go to the DAO; the comparison is exact and
        // case-sensitive.
        if ("emailTimedPush".equals(pubPath)) {
            publishIds = getAccessAnalysisDao().getEmailTimedLogPublishId(configIds);
        } else if ("lappTimedPush".equals(pubPath)) {
            publishIds = getAccessAnalysisDao().getLappTimedLogPublishId(configIds);
        } else {
            // For direct publishes the one-element list of the given id is returned as is, so its
            // size is 1.
            publishIds = configIds;
        }
        return publishIds;
    }

    /**
     * <p>Title: exportExcel</p>
     * <p>Description: 导出excel</p>
     * @param params 导出参数
     * @return 文件名
     * @throws AbstractIntegratedException 导出异常类
     * @throws SQLException
     * @throws IOException
     * @throws ExportNoDataException 导出数据为空
     */
    public String exportExcel(Map<String, String> params) throws AbstractIntegratedException, SQLException, IOException, ExportNoDataException {
        // Column headers arrive as a JSON array string in params and are decoded before the
        // workbook is built.
        List<String> tableHeads = JsonUtil.decodeFromStringToList(params.get("tableHeads"), String.class);
        // The header-to-field mapping is also a JSON string; ExcelExportUtil uses it with the
        // headers to place each row map's values.
        Map<String, String> headAndFieldMapping = JsonUtil.decodeFromString(params.get("headAndFieldMapping"), Map.class);
        ExcelExportUtil excelExportUtil = new ExcelExportUtil(tableHeads, headAndFieldMapping);
        String fileName = null;
        // Holds the failure, if any, so the finally block can tell ExcelExportUtil.close whether
        // the export ended in error.
        Exception e = null;
        try {
            // The file is started before the total is known, so close in the finally block also
            // runs when the export ends with no data.
            excelExportUtil.buildExcelFile();
            // getDataTotal both counts the rows and stores the filters in queryParams that every
            // later getObjectMaps call depends on.
            Integer total = getDataTotal(params);
            // A null total (unknown export type, or no publish ids for types 4 to 6) is treated
            // the same as zero rows.
            if (total == null || total <= 0) {
                throw new ExportNoDataException();
            }
            // 每个sheet最多300000行，每次查询50000行
            int sheetNum = total % 300000 == 0 ? total / 300000 : total / 300000 + 1;
            // Six fetches of 50000 rows fill a full sheet of 300000 rows.
            int writeNumPerSheet = 6;
            // Rows left for the last sheet; for example a total of 700000 gives 3 sheets and
            // 700000 - 2 * 300000 = 100000 rows on the last.
            int writeNumLastSheet = total - (sheetNum - 1) * 300000;
            // Fetches for the last sheet, rounded up; 100000 rows gives 2 fetches, and 120000 rows
            // gives 2 + 1 = 3.
            int writeNumPerLastSheet = writeNumLastSheet % 50000 == 0 ? writeNumLastSheet / 50000 : writeNumLastSheet / 50000 + 1;
            // Each pass creates one sheet and fills it with that sheet's batches in offset order.
            for (int i = 0; i < sheetNum; i++) {
                Sheet sheet = excelExportUtil.buildExcelSheet();
                // Full sheets use 6 fetches; only the last sheet uses the rounded-up count, so a
                // total of exactly 300000 gives one sheet with 6 fetches.
                int writeNum = i == sheetNum - 1 ? writeNumPerLastSheet : writeNumPerSheet;
                // A new total model per sheet means each sheet's total row sums only the rows
                // written to that sheet.
                TotalRowModel totalRowModel = createTotalRowModel(params);
                for (int j = 0; j < writeNum; j++) {
                    // Global offset of a batch; for example sheet index 2, batch 1 gives 2 *
                    // 300000 + 1 * 50000 = 650000.
                    int offset = i * 300000 + j * 50000;
                    int pageSize = 50000;
                    List<Map<String, String>> objectMaps = getObjectMaps(params, offset, pageSize, totalRowModel);
                    // A null batch comes from an export type outside 0 to 6; the sheet then gets
                    // no further rows.
                    if (objectMaps == null) {
                        break;
                    }
                    excelExportUtil.insertExportData(objectMaps, sheet);
                }
                // The total row is appended after the sheet's data, and only for export types 0
                // and 3.
                insertTotalRow(params, excelExportUtil, sheet, totalRowModel);
            }
            // The file name is returned only after every sheet has been written and the file
            // finished.
            fileName = excelExportUtil.finish();
        } catch (IOException ex) {
            e = ex;
            throw ex;
        } catch (RuntimeException ex) {
            e = ex;
            throw new IOException(ex);
        } finally {
            // Runs on success and on failure, getting the recorded exception or null.
            excelExportUtil.close(e);
        }
        return fileName;
    }

    /**
     * Appends one summary row to the sheet, built from the totals gathered during its batches.
     */
    private void insertTotalRow(Map<String, String> params, ExcelExportUtil excelExportUtil,
                                Sheet sheet, TotalRowModel totalRowModel) {
        int exportDataType = Integer.parseInt(params.get("exportData"));
        // Skips unless the type is 0 or 3, and also when no total model was made; the && binds
        // before ||, so this reads (not 0 and not 3) or model null.
        if (exportDataType != 0
                && exportDataType != 3
                || totalRowModel == null) {
            return;
        }
        // The label "total" goes into the first column's field: userName for the per-user export
        // (type 0) and pubName for the per-data export (type 3).
        Map<String, String> objectMap = totalRowModel.objectToMap();
        String totalMls = Messages.getMLS("total", "合计", Messages.ProjectName.ABI_THEME);
        if (exportDataType == 0) {
            objectMap.put("userName", totalMls);
        } else {
            objectMap.put("pubName", totalMls);
        }
        List<Map<String, String>> objectMaps = new ArrayList<>(1);
        objectMaps.add(objectMap);
        excelExportUtil.insertExportData(objectMaps, sheet);
    }

    /**
     * Only export types 0 and 3 produce a total row, so only they get a model; for the others
     * getObjectMaps receives null and skips accumulation.
     */
    private TotalRowModel createTotalRowModel(Map<String, String> params) {
        int exportDataType = Integer.parseInt(params.get("exportData"));
        if (exportDataType != 0
                && exportDataType != 3) {
            return null;
        }
        return new TotalRowModel();
    }

    /**
     * <p>Title: testGetDataTotal</p>
     * <p>Description: 获取数据总条数（测试用）</p>
     * @param params 导出参数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Integer testGetDataTotal(Map<String, String> params) throws AbstractIntegratedException, SQLException {
        // Exposes the counting step, which also fills queryParams for a later testGetObjectMaps
        // call.
        return getDataTotal(params);
    }

    /**
     * <p>Title: getDataTotal</p>
     * <p>Description: 获取数据总条数</p>
     * @param params 请求参数
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private Integer getDataTotal(Map<String, String> params) throws AbstractIntegratedException, SQLException {
        // startTime and endTime arrive as epoch-millisecond strings and are shifted to the
        // request's time zone before querying.
        Date startTime = IntegratedHelper.convertToTimeZoneDate(params.get("timeZone"), new Date(Long.parseLong(params.get("startTime"))));
        Date endTime = IntegratedHelper.convertToTimeZoneDate(params.get("timeZone"), new Date(Long.parseLong(params.get("endTime"))));
        String spaceType = params.get("spaceType");
        String spaceName = params.get("spaceName");
        // User ids come as a JSON array string; they are used by types 0 and 3 only.
        List<String> userIds = JsonUtil.decodeFromStringToList(params.get("userIds"), String.class);
        Integer total = null;
        // Clearing first removes keys left by an earlier export on this instance before the
        // current type stores its own.
        getQueryParams().clear();
        // Each case stores under its own key names the filters that the same case in getObjectMaps
        // reads back, then counts rows with them; a type outside 0 to 6 leaves total null.
        switch (Integer.parseInt(params.get("exportData"))) {
            case 0: // 按用户聚合导出
                getQueryParams().put("userIds", userIds);
                total = getAccessAnalysisDao().getNumberOfOperationsCountByAggUser(userIds, startTime, endTime);
                break;
            case 1: // 根据用户和操作类型导出
                String userId = params.get("userId");
                String operationType = params.get("operationType");
                getQueryParams().put("userId", userId);
                getQueryParams().put("operationType", operationType);
                total = getAccessAnalysisDao().getOperationRecordCountBySingleUserAndOperationType(userId, operationType, startTime, endTime);
                break;
            case 2: // 根据用户聚合出的数据导出
                // Stored under a separate key so it cannot be confused with the userId key used by
                // type 1.
                String name_userId = params.get("userId");
                getQueryParams().put("name_userId", name_userId);
                total = getAccessAnalysisDao().getNumberOfOperationsCountBySingleUserAggPublish(name_userId, startTime, endTime);
                break;
            case 3: // 数据导出
                // Same selection split as getNumberOfOperationsByAggPublish, here read from a JSON
                // string in params.
                boolean isSelect = false;
                List<SelectIdType> selectedValues = JsonUtil.decodeFromStringToList(params.get("selectedValue"), SelectIdType.class);
                List<String> publishIds = null;
                List<String> emailPublishIds = null;
                List<String> lappPublishIds = null;
                if (selectedValues != null && selectedValues.size() > 0) {
                    isSelect = true;
                    publishIds = new ArrayList<>();
                    List<String> emailConfigIds = new ArrayList<>();
                    List<String> lappConfigIds = new ArrayList<>();
                    for (SelectIdType selectIdType : selectedValues) {
                        if ("emailTimedPush".equals(selectIdType.getPathType())) {
                            emailConfigIds.add(selectIdType.getId());
                        } else if ("lappTimedPush".equals(selectIdType.getPathType())) {
                            lappConfigIds.add(selectIdType.getId());
                        } else {
                            publishIds.add(selectIdType.getId());
                        }
                    }
                    emailPublishIds = getAccessAnalysisDao().getEmailTimedLogPublishId(emailConfigIds);
                    lappPublishIds = getAccessAnalysisDao().getLappTimedLogPublishId(lappConfigIds);
                }
                // The resolved id lists and isSelect are stored so each batch reuses them instead
                // of resolving the timed-push configs again.
                getQueryParams().put("isSelect", isSelect);
                getQueryParams().put("publishIds", publishIds);
                getQueryParams().put("emailPublishIds", emailPublishIds);
                getQueryParams().put("lappPublishIds", lappPublishIds);
                getQueryParams().put("spaceType", spaceType);
                getQueryParams().put("spaceName", spaceName);
                getQueryParams().put("userIds", userIds);
                total = getAccessAnalysisDao().getNumberOfOperationsCountByAggPublish(publishIds, emailPublishIds, lappPublishIds, isSelect, startTime, endTime, spaceType, spaceName, userIds);
                break;
            case 4: // 根据发布路径和操作类型导出
                List<String> pubType_publishIds = getPublishIdByPathType(params.get("id"), params.get("pubPath"));
                // No publish ids means nothing to export; null is returned and exportExcel reports
                // no data.
                if (pubType_publishIds.size() <= 0) {
                    return null;
                }
                String pub_operationType = params.get("operationType");
                getQueryParams().put("pubType_publishIds", pubType_publishIds);
                getQueryParams().put("pub_operationType", pub_operationType);
                total = getAccessAnalysisDao().getOperationRecordCountBySinglePublishAndOperationType(pubType_publishIds, pub_operationType, startTime, endTime);
                break;
            case 5: // 根据发布的数据名称导出
                List<String> pubName_publishIds = getPublishIdByPathType(params.get("id"), params.get("pubPath"));
                if (pubName_publishIds.size() <= 0) {
                    return null;
                }
                getQueryParams().put("pubName_publishIds", pubName_publishIds);
                // The four flags choose which operation-count columns the per-user rows of type 5
                // include; a missing flag parses to false.
                getQueryParams().put("showExport", Boolean.valueOf(params.get("showExport")));
                getQueryParams().put("showPrint", Boolean.valueOf(params.get("showPrint")));
                getQueryParams().put("showPublish", Boolean.valueOf(params.get("showPublish")));
                getQueryParams().put("showPush", Boolean.valueOf(params.get("showPush")));
                total = getAccessAnalysisDao().getNumberOfOperationsCountBySinglePublishAggUser(pubName_publishIds, startTime, endTime);
                break;
            case 6: // 根据数据导出用户操作记录
                List<String> ope_publishIds = getPublishIdByPathType(params.get("id"), params.get("pubPath"));
                if (ope_publishIds.size() <= 0) {
                    return null;
                }
                String ope_userId = params.get("userId");
                String ope_operationType = params.get("operationType");
                getQueryParams().put("ope_publishIds", ope_publishIds);
                getQueryParams().put("ope_userId", ope_userId);
                getQueryParams().put("ope_operationType", ope_operationType);
                total = getAccessAnalysisDao().getOperationRecordCountByUserAndPublish(ope_publishIds, ope_userId, ope_operationType, startTime, endTime);
                break;
        }
        // Null for an unknown type or an empty publish id list, otherwise the DAO count.
        return total;
    }

    /**
     * <p>Title: testGetObjectMaps</p>
     * <p>Description: 获取需要导出的数据list（测试用）</p>
     * @param params 导出内容的参数
     * @param offset 起始位置
     * @param pageSize 每页的数据量
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<Map<String, String>> testGetObjectMaps(Map<String, String> params, Integer offset, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // Passes no total model, so no totals are gathered; queryParams must already be filled by
        // testGetDataTotal with the same params.
        return getObjectMaps(params, offset, pageSize, null);
    }

    /**
     * <p>Title: getObjectMaps</p>
     * <p>Description: 获取需要导出的数据list</p>
     * @param params 导出内容的参数
     * @param offset 起始位置
     * @param pageSize 每页的数据量
     * @param totalRowModel 总计行
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private List<Map<String, String>> getObjectMaps(Map<String, String> params, Integer offset, Integer pageSize, TotalRowModel totalRowModel) throws AbstractIntegratedException, SQLException {
        // Stays null for an unknown export type, which exportExcel takes as the end of the
        // batches.
        List<Map<String, String>> objectMaps = null;
        // Times are converted again on every batch with the same rule as in getDataTotal, so each
        // batch covers the counted time range.
        Date startTime = IntegratedHelper.convertToTimeZoneDate(params.get("timeZone"), new Date(Long.parseLong(params.get("startTime"))));
        Date endTime = IntegratedHelper.convertToTimeZoneDate(params.get("timeZone"), new Date(Long.parseLong(params.get("endTime"))));
        String field = params.get("field");
        String order = params.get("order");
        List<UserAccessModel> userAccessModels;
        String userId, operationType;
        List<String> userIds;
        List<DataAccessModel> dataAccessModels;
        List<OperationRecordVo> operationRecordVos;
        Boolean isSelect;
        List<String> publishIds;
        List<String> emailPublishIds;
        List<String> lappPublishIds;
        String spaceName;
        String spaceType;
        List<String> pubType_publishIds;
        String pub_operationType;
        List<String> pubName_publishIds;
        String ope_userId;
        String ope_operationType;
        List<String> ope_publishIds;
        // Reads the filters stored by getDataTotal for the same type; sort field and order come
        // straight from params on each batch.
        switch (Integer.parseInt(params.get("exportData"))) {
        case 0: // 按用户聚合导出
            // Type 0 rows are per-user totals; the four true flags put every operation-count
            // column in the export.
            userIds = (List<String>) getQueryParams().get("userIds");
            userAccessModels = getAccessAnalysisDao().getNumberOfOperationsByAggUser(userIds, startTime, endTime, field, order, offset, pageSize);
            if (totalRowModel != null) {
                totalRowModel.addTotal(userAccessModels);
            }
            // Totals are added before the rows are turned into maps, so the summary row matches
            // the written rows.
            objectMaps = UserAccessModel.objectToMap(userAccessModels, true, true, true, true);
            break;
        case 1: // 根据用户和操作类型导出
            userId = (String) getQueryParams().get("userId");
            operationType = (String) getQueryParams().get("operationType");
            operationRecordVos = getAccessAnalysisDao().getOperationRecordBySingleUserAndOperationType(userId, operationType, startTime, endTime, field, order, offset, pageSize);
            // 特殊处理
            fixOperationLappPublishName(operationRecordVos);
            // The remote lookup runs after the local trim, so a matched row takes the remote name
            // and path, and an unmatched or failed row keeps the trimmed name.
            fixOperationLappPublish(operationRecordVos);
            objectMaps = OperationRecordVo.objectToMap(operationRecordVos);
            break;
        case 2: // 根据用户聚合出的数据导出
            String name_userId = (String) getQueryParams().get("name_userId");
            List<DataAccessModel> name_dataAccessModels = getAccessAnalysisDao().getNumberOfOperationsBySingleUserAggPublish(name_userId, startTime, endTime, field, order, offset, pageSize);
            // 特殊处理
            fixDataLappPublishName(name_dataAccessModels);
            // Same two-step rename as type 1, applied to data rows grouped under one user.
            fixDataLappPublish(name_dataAccessModels);
            objectMaps = DataAccessModel.objectToMap(name_dataAccessModels);
            break;
        case 3: // 数据导出
            isSelect = (Boolean) getQueryParams().get("isSelect");
            publishIds = (List<String>) getQueryParams().get("publishIds");
            emailPublishIds = (List<String>) getQueryParams().get("emailPublishIds");
            lappPublishIds = (List<String>) getQueryParams().get("lappPublishIds");
            spaceName = (String) getQueryParams().get("spaceName");
            spaceType = (String) getQueryParams().get("spaceType");
            userIds = (List<String>) getQueryParams().get("userIds");
            dataAccessModels = getAccessAnalysisDao().getNumberOfOperationsByAggPublish(publishIds, emailPublishIds, lappPublishIds, isSelect, startTime, endTime, spaceType, spaceName, userIds, field, order, offset, pageSize);
            // 特殊处理
            fixDataLappPublishName(dataAccessModels);
            fixDataLappPublish(dataAccessModels);
            // Per-data totals are added only after renaming, though the totals come from the
            // counts, not the names.
            if (totalRowModel != null) {
                totalRowModel.addTotal(dataAccessModels);
            }
            objectMaps = DataAccessModel.objectToMap(dataAccessModels);
            break;
        case 4: // 根据发布对象和操作类型导出
            pubType_publishIds = (List<String>) getQueryParams().get("pubType_publishIds");
            pub_operationType = (String) getQueryParams().get("pub_operationType");
            List<OperationRecordVo> pub_operationRecordVos = getAccessAnalysisDao().getOperationRecordBySinglePublishAndOperationType(pubType_publishIds, pub_operationType, startTime, endTime, field, order, offset, pageSize);
            objectMaps = OperationRecordVo.objectToMap(pub_operationRecordVos);
            break;
        case 5: // 根据发布对象聚合出的用户导出
            pubName_publishIds = (List<String>) getQueryParams().get("pubName_publishIds");
            List<UserAccessModel> pubName_userAccessModels = getAccessAnalysisDao().getNumberOfOperationsBySinglePublishAggUser(pubName_publishIds, startTime, endTime, field, order, offset, pageSize);
            // Unlike type 0, the column flags come from the request, as stored by getDataTotal.
            objectMaps = UserAccessModel.objectToMap(pubName_userAccessModels, (Boolean) getQueryParams().get("showExport") , (Boolean) getQueryParams().get("showPrint"), (Boolean) getQueryParams().get("showPublish"), (Boolean) getQueryParams().get("showPush"));
            break;
        case 6: // 根据发布对象和用户信息导出用户操作数据
            ope_publishIds = (List<String>) getQueryParams().get("ope_publishIds");
            ope_userId = (String) getQueryParams().get("ope_userId");
            ope_operationType = (String) getQueryParams().get("ope_operationType");
            List<OperationRecordVo> ope_operationRecordVos = getAccessAnalysisDao().getOperationRecordByUserAndPublish(ope_publishIds, ope_userId, ope_operationType, startTime, endTime, field, order, offset, pageSize);
            objectMaps = OperationRecordVo.objectToMap(ope_operationRecordVos);
            break;
        }
        return objectMaps;
    }

    /**
     * <p>Title: getLappStrategyImpl</p>
     * <p>Description: 获取轻应用策略类实现</p>
     * @return
     */
    private ILappStrategy getLappStrategyImpl() {
        // Looked up in the strategy registry on every call; a missing implementation throws here,
        // and the callers in this class catch it and log it.
        lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
        if (lappStrategy == null) {
            throw new RuntimeException("cannot found the implement of ILappStrategy.");
        }
        return lappStrategy;
    }

    /**
     * Resolves the light-app config once a config with a user id is found; the strategy fills the
     * passed list and returns the user context.
     */
    private PublishLappConfigVO getPublishLappConfigVO () {
        if (initPublishLappConfigVO == null) {
            List<PublishLappConfigVO> publishLappConfigVOs = new ArrayList<>();
            // The empty list is an output argument, so its contents after this call are whatever
            // configs the strategy added.
            lappUserContext = getLappStrategyImpl().getLappUserContext(publishLappConfigVOs, userContext, dbExecutor, tx, scheduleEngine);
            for (PublishLappConfigVO publishLappConfigVO: publishLappConfigVOs) {
                // Keeps the first config with a non-blank light-app user id; later configs are
                // ignored.
                if (StringUtils.isNotBlank(publishLappConfigVO.getLappUserId()) && initPublishLappConfigVO == null) {
                    initPublishLappConfigVO = publishLappConfigVO;
                }
            }
        }
        // May be null when no config had a user id; callers then fall back to lappUserContext or
        // return early.
        return initPublishLappConfigVO;
    }

    /**
     * Calls the light-app service for the given publish ids and returns its raw JSON reply, or
     * "{}" when no light-app user can be found.
     */
    private String getAnalysisByPublishIds(List<String> fixPublishIds) throws AbstractException {
        // Called for its side effects, which set lappUserContext and initPublishLappConfigVO read
        // just below.
        getPublishLappConfigVO();
        String lappUserId = null;
        String lappUserType = null;
        // The user context wins when it has a user id; otherwise the cached config supplies the id
        // and type.
        if (lappUserContext != null && StringUtils.isNotEmpty(lappUserContext.getLappUserId())) {
            lappUserId = lappUserContext.getLappUserId();
            lappUserType = lappUserContext.getLappUserType();
        } else if (initPublishLappConfigVO != null) {
            lappUserId = initPublishLappConfigVO.getLappUserId();
            lappUserType = initPublishLappConfigVO.getLappUserType();
        }
        // Both id and type are needed; without either no request is sent and "{}" makes the
        // callers return with rows unchanged.
        if (StringUtils.isEmpty(lappUserId) || StringUtils.isEmpty(lappUserType)) {
            return "{}";
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("lappUserId", lappUserId);
        paramMap.put("lappUserType", lappUserType);
        // 获取数据中心的uuid
        paramMap.put("datacenterUUID", getLappSyncDomain().getSyncedDatacenterUUID());
        // Publish ids are sent as one form field holding a JSON array, alongside the user and
        // data-center parameters.
        Map<String, String> publishIdsParams = new HashMap<>();
        publishIdsParams.put("publishIds", JsonUtil.encodeToString(fixPublishIds));
        // Posts the form to the light-app analysis endpoint; failures propagate to the fix
        // methods, which catch and log them.
        return LappHelper.postByForm(LappApiEnum.QING_LOAD_ANALYSIS_BY_ID_URL, null, publishIdsParams, paramMap);
    }

    /**
     * Gives light-app operation rows their remote name and a localized path; other rows are not
     * changed.
     */
    private void fixOperationLappPublish(List<OperationRecordVo> operationRecordVos) {
        if (operationRecordVos == null || operationRecordVos.size() <= 0) {
            return;
        }
        // Both lists are filled in the same order, keeping each source id next to the row it came
        // from.
        List<String> fixPublishIds = new ArrayList<>(operationRecordVos.size());
        List<OperationRecordVo> fixOperationRecordVos = new ArrayList<>(operationRecordVos.size());
        for (OperationRecordVo operationRecordVo : operationRecordVos) {
            // For operation rows the remote key is the source id, not the row id.
            if (operationRecordVo.isLappPublish()) {
                fixPublishIds.add(operationRecordVo.getSourceId());
                fixOperationRecordVos.add(operationRecordVo);
            }
        }
        // No light-app rows means no remote call.
        if (fixPublishIds.size() > 0) {
            try {
                String result = getAnalysisByPublishIds(fixPublishIds);
                // An empty reply, including the "{}" fallback, leaves every row as it was.
                Map<String, List> resultMap = JsonUtil.decodeFromString(result, Map.class);
                if (resultMap == null || resultMap.isEmpty()) {
                    return;
                }
                // The reply's data list holds one entry per publish item, carrying publishId, name
                // and path fields.
                List<Map<String, Object>> data = resultMap.get("data");
                for (int i = 0; i < fixOperationRecordVos.size(); i++) {
                    OperationRecordVo operationRecordVo = fixOperationRecordVos.get(i);
                    for (int j = 0; j < data.size(); j++) {
                        Map<String, Object> analysisVo = data.get(j);
                        // Each row takes the first entry whose publishId equals its source id;
                        // rows without a match keep their earlier names.
                        if (!analysisVo.get("publishId").equals(operationRecordVo.getSourceId())) {
                            continue;
                        }
                        String name = (String) analysisVo.get("name");
                        String fullPathNameStr = (String) analysisVo.get("directoryName");
                        // 兼容性处理，如果有fullPathName就使用，没有就使用directoryName
                        if (analysisVo.containsKey("fullPathName")) {
                            List<String> fullPathName = (List<String>) analysisVo.get("fullPathName");
                            // fullPathName, when present, is joined with "/" and used instead of
                            // directoryName; for example ["Sales", "Q1"] gives "Sales/Q1".
                            fullPathNameStr = String.join("/", fullPathName);
                        }
                        // The path reads as the localized light-app label, a full-width colon,
                        // then the directory path.
                        String publishPath = Messages.getMLS("lightapp", "移动轻应用", Messages.ProjectName.MSERVICE_ABI) + "：" + fullPathNameStr;
                        operationRecordVo.setPubName(name);
                        operationRecordVo.setPubPathName(publishPath);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure in the lookup or parsing is logged and the export goes on with the
                // names already set.
                LogUtil.error("向轻应用发送请求失败", e);
            }
        }
    }

    /**
     * Same remote enrichment as fixOperationLappPublish, for rows aggregated per data item.
     */
    private void fixDataLappPublish(List<DataAccessModel> dataAccessModels) {
        if (dataAccessModels == null || dataAccessModels.size() <= 0) {
            return;
        }
        List<String> fixPublishIds = new ArrayList<>(dataAccessModels.size());
        List<DataAccessModel> fixDataRecordVos = new ArrayList<>(dataAccessModels.size());
        for (DataAccessModel dataAccessModel :dataAccessModels) {
            if (dataAccessModel.isLappPublish()) {
                // Here the row id itself is the key matched against the reply's publishId.
                fixPublishIds.add(dataAccessModel.getId());
                fixDataRecordVos.add(dataAccessModel);
            }
        }
        if (fixPublishIds.size() > 0) {
            try {
                // Same "{}" fallback: without a light-app user the rows keep their trimmed names.
                String result = getAnalysisByPublishIds(fixPublishIds);
                Map<String, List> resultMap = JsonUtil.decodeFromString(result, Map.class);
                if (resultMap == null || resultMap.isEmpty()) {
                    return;
                }
                List<Map<String, Object>> data = resultMap.get("data");
                for (int i = 0; i < fixDataRecordVos.size(); i++) {
                    DataAccessModel dataAccessModel = fixDataRecordVos.get(i);
                    for (int j = 0; j < data.size(); j++) {
                        Map<String, Object> analysisVo = data.get(j);
                        // Rows with no matching reply entry keep their locally trimmed name and
                        // existing path.
                        if (!analysisVo.get("publishId").equals(dataAccessModel.getId())) {
                            continue;
                        }
                        String name = (String) analysisVo.get("name");
                        String fullPathNameStr = (String) analysisVo.get("directoryName");
                        // 兼容性处理，如果有fullPathName就使用，没有就使用directoryName
                        if (analysisVo.containsKey("fullPathName")) {
                            List<String> fullPathName = (List<String>) analysisVo.get("fullPathName");
                            fullPathNameStr = String.join("/", fullPathName);
                        }
                        String publishPath = Messages.getMLS("lightapp", "移动轻应用", Messages.ProjectName.MSERVICE_ABI) + "：" + fullPathNameStr;
                        dataAccessModel.setPubName(name);
                        dataAccessModel.setPubPathName(publishPath);
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.error("向轻应用发送请求失败", e);
            }
        }
    }

    // 去掉轻应用发布名称末尾36位的后缀
    private void fixDataLappPublishName(List<DataAccessModel> dataAccessModels) {
        // A null or empty list returns at once; only rows flagged as light-app publishes are
        // changed.
        if (dataAccessModels == null || dataAccessModels.isEmpty()) {
            return;
        }
        for (DataAccessModel dataAccessModel : dataAccessModels) {
            if (dataAccessModel.isLappPublish()) {
                // Light-app names are expected to be at least 36 characters long; for example a
                // 40-character name keeps its first 4 characters.
                dataAccessModel.setPubName(dataAccessModel.getPubName().substring(0, dataAccessModel.getPubName().length() - 36));
            }
        }
    }

    // 去掉轻应用发布名称末尾36位的后缀
    private void fixOperationLappPublishName(List<OperationRecordVo> operationRecordVos) {
        // Same trim for operation records; null or empty input returns without change.
        if (operationRecordVos == null || operationRecordVos.isEmpty()) {
            return;
        }
        for (OperationRecordVo operationRecordVo : operationRecordVos) {
            if (operationRecordVo.isLappPublish()) {
                // The trim is in place on the given objects, so callers see the shorter name
                // through their own list.
                operationRecordVo.setPubName(operationRecordVo.getPubName().substring(0, operationRecordVo.getPubName().length() - 36));
            }
        }
    }

    /**
     * <p>Title: checkPermission</p>
     * <p>Description: 是否有访问分析权限</p>
     *
     * @return true：有权限；false：无权限
     */
    public boolean checkPermission() {
        // Defaults to no permission.
        boolean hasPermission = false;
        try {
            // The permission rule lives in IntegratedHelper; this method only maps its result to a
            // boolean.
            hasPermission = IntegratedHelper.checkAccessAnalysisPermission(userContext);
        } catch (IntegratedRuntimeException e) {
            // An IntegratedRuntimeException from the check counts as no permission; other
            // exceptions are not caught and reach the caller.
            hasPermission = false;
        }
        return hasPermission;
    }
}
