/*
 * Supplies code-library rows to a resource-usage query that is assembled elsewhere. The build
 * methods append one SQL string to sqlList and append its bind values to searchTextList in
 * placeholder order, so the caller can merge the lists from several domains. handleConcatInfo
 * fills jump information on a FileResourceVO by looking up the referenced code and its full path
 * through a CodeLibDao. That DAO is created lazily and then reused. The schedule-related methods
 * add no SQL and return no records.
 */
package com.dornemex.abi.codelibrary.domain;

import com.dornemex.abi.codelibrary.dao.CodeLibDao;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.resource.domain.IResInfoManagerDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 代码库资源信息查询领域类
 *
 */
public class CodeLibResInfoManagerDomain implements IResInfoManagerDomain {

    private final UserContext userContext;

    private final IDBExecutor dbExecutor;

    private final ITransactionManagement tx;

    /**
     * Created on first use by getCodeLibDao from dbExecutor, then reused for every later lookup on
     * this instance.
     */
    private CodeLibDao codeLibDao;

    public CodeLibResInfoManagerDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private CodeLibDao getCodeLibDao() {
        if (codeLibDao == null) {
            codeLibDao = new CodeLibDao(dbExecutor);
        }
        return codeLibDao;
    }

    @Override
    public void buildFileUsageQuerySQL(String spaceId, ResourceFromType fromType, String searchText, List<String> sqlList,
                                       List<String> searchTextList) {
        // Wrapping the single id in a one-element list sends it down the "= ?" branch of the list
        // variant.
        buildFileUsageQuerySQLByIds(Collections.singletonList(spaceId), fromType, searchText, sqlList, searchTextList);
    }

    @Override
    public void buildFileUsageQuerySQLByIds(List<String> spaceIds, ResourceFromType fromType, String searchText,
                                 List<String> sqlList, List<String> searchTextList) {
        // A null fromType means no type filter, so code-library rows are still added. Any other
        // type adds no SQL and no parameters.
        if (fromType != null && fromType != ResourceFromType.CODELIBRARY) {
            return;
        }
        // FROMPATH is only an empty literal here; handleConcatInfo later sets fromPath on the VO
        // from the code's category.
        String sql = "SELECT FFROMID, FSPACEID, FUSERID, FDISPLAYNAME, FFROMTYPE, FCREATEDATE, FFILESIZE, '' AS FROMPATH" +
                " FROM T_ABI_FILE_RESOURCE FR WHERE FR.FFROMTYPE = 'CODELIBRARY'";

        if (CollectionUtils.isNotEmpty(spaceIds)) {
            // One id gives "= ?" and several give an IN list with one placeholder per id. The ids
            // are then added in the same order, for example ["s1","s2"] yields two placeholders
            // bound to s1 and s2. A null or empty list adds no space filter at all.
            sql += spaceIds.size() == 1 ? " AND FR.FSPACEID = ?" : SqlUtil.appendInCondition(" AND FR.FSPACEID IN", spaceIds.size());
            searchTextList.addAll(spaceIds);
        }

        // The match ignores case and looks for the text anywhere in the name: "abc" binds as
        // "%ABC%". Its parameter follows the space ids, matching the placeholder order.
        if (StringUtils.isNotEmpty(searchText)) {
            sql += " AND UPPER(FR.FDISPLAYNAME) LIKE ?";
            searchTextList.add("%" + searchText.toUpperCase() + "%");
        }

        sqlList.add(sql);
    }


    /**
     * Code-library resources add no schedule records, so nothing is appended.
     */
    @Override
    public void buildScheduleRecordQuerySQL(String spaceId, List<String> sqlList, List<Object> paramList) {

    }

    @Override
    public void processAllScheduleExecuteListQuerySQL(List<String> sqlList, List<Object> paramList, String spaceId,
                                                      String searchText, Integer currentStatus,
                                                      Integer currentScheduleType, Long startDateTimeStamp, Long endDateTimeStamp) {
    }

    public void processAllScheduleExecuteListQuerySQLByIds(List<String> sqlList, List<Object> paramList, List<String> spaceIds,
                                                      String searchText, Integer currentStatus,
                                                      Integer currentScheduleType, Long startDateTimeStamp, Long endDateTimeStamp) {

    }

    /**
     * 资源引用方跳转关联信息 + 额外处理
     *
     * @param fileResourceVO 文件资源信息
     */
    @Override
    public void handleConcatInfo(FileResourceVO fileResourceVO) {
        // Any failure is logged and not rethrown, so one bad reference does not stop the caller
        // from processing the other resources.
        try {
            CodeVO codeVO = getCodeLibDao().queryCodeById(fileResourceVO.getFromId());
            // If no code has this id, sourceExist is not set, so the resource is not marked as
            // having a live source.
            if (codeVO == null) {
                return;
            }
            String fullPath = getCodeLibDao().queryCodeFullPath(codeVO.getId());
            fileResourceVO.setSourceExist(true);
            // fromPath gets the category id, while fromPathName gets the readable full path of the
            // code.
            fileResourceVO.setFromPath(codeVO.getCategoryId());
            fileResourceVO.setFromPathName(fullPath);
        } catch (Exception e) {
            LogUtil.error("concat code info error: ", e);
        }
    }

    @Override
    public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(Date dateMin, Date dateMax)
            throws AbstractIntegratedException, ResourceManagementException {
        // Code-library resources have no schedule executions, so the result is always empty.
        return Collections.emptyList();
    }

}
