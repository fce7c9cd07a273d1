/*
 * Adds the font-library part to shared resource queries: each build method appends one SQL string
 * to sqlList and its bind values to the parameter list in placeholder order, so other resource
 * domains can add their own parts to the same lists. The SQL lists FONTLIBRARY file resources of
 * one or several spaces. It left-joins them to the font resource and font library tables to
 * produce a FROMPATH of font id, creator id and font code. handleConcatInfo reads a three-part
 * value back into a FileResourceVO, and the schedule methods contribute nothing.
 */
package com.dornemex.abi.fontlibrary.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.resource.domain.IResInfoManagerDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FontLibResInfoManagerDomain implements IResInfoManagerDomain {
	private IDBExecutor dbExecutor;
	private UserContext userContext;
	private ITransactionManagement tx;

	public FontLibResInfoManagerDomain(final UserContext userContext, final IDBExecutor dbExecutor,
                                       final ITransactionManagement tx) {
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
		this.tx = tx;
	}

	/**
	 * 获取字体库下文件上级目录查询SQL语句
	 */
	@Override
	public void buildFileUsageQuerySQL(final String spaceId, final ResourceFromType fromType,
                                       final String searchText, final List<String> sqlList, final List<String> searchTextList) {
        // A null fromType means every source type is wanted, so the font part is still built; any
        // other type returns early and leaves both lists untouched.
        if (fromType != null && fromType != ResourceFromType.FONTLIBRARY) {
            return;
        }
        final StringBuilder sqlMainPart = new StringBuilder();
        // ISNULL turns a missing font row into empty parts, so a resource with no matching font
        // yields FROMPATH "//". A match gives, for example, "F1/U1/ARIAL", in the id, creator,
        // code order that handleConcatInfo reads by index.
        sqlMainPart.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ").append(" TO_CHAR(ISNULL(QFL.FID, '')) || TO_CHAR('/') || TO_CHAR(ISNULL(QFL.FCREATORID, '')) || TO_CHAR('/') || TO_CHAR(ISNULL(QFL.FCODE, '')) AS FROMPATH")
                .append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE")
                .append(" FROM T_ABI_FILE_RESOURCE FR WHERE FR.FSPACEID = ? ");
        // The space id is bound first because its placeholder comes first; the search pattern, if
        // any, follows it.
        searchTextList.add(spaceId);

        final StringBuilder sqlJoinPart = new StringBuilder();
        // Kept separate and appended last: it closes the subquery and aliases it FR, so an
        // optional LIKE added before it stays inside the subquery's WHERE. The type is inlined
        // from the enum name rather than bound, so it adds no parameter.
        sqlJoinPart.append(" AND FR.FFROMTYPE = '").append(ResourceFromType.FONTLIBRARY.name()).append("') FR")
                .append(" LEFT JOIN T_ABI_FONT_RESOURCE QFR ON QFR.FID = FR.FFROMID")
                .append(" LEFT JOIN T_ABI_FONT_LIB QFL ON QFL.FID = QFR.FFONTID");

        if (StringUtils.isNotEmpty(searchText)) {
            sqlMainPart.append(" AND UPPER(FR.FDISPLAYNAME) LIKE ?");
            // A contains-match that ignores case on both sides: "ari" binds as "%ARI%".
            searchTextList.add("%" + searchText.toUpperCase() + "%");
        }
        sqlMainPart.append(sqlJoinPart);
        sqlList.add(sqlMainPart.toString());
	}

    /**
     * 获取字体库下文件上级目录查询SQL语句
     */
    @Override
    public void buildFileUsageQuerySQLByIds(final List<String> spaceIds, final ResourceFromType fromType,
                                       final String searchText, final List<String> sqlList, final List<String> searchTextList) {
        if (fromType != null && fromType != ResourceFromType.FONTLIBRARY) {
            return;
        }
        final StringBuilder sqlMainPart = new StringBuilder();
        sqlMainPart.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ").append(" TO_CHAR(ISNULL(QFL.FID, '')) ||  TO_CHAR('/') ||  TO_CHAR(ISNULL(QFL.FCREATORID, '')) ||  TO_CHAR('/') ||  TO_CHAR(ISNULL(QFL.FCODE, '')) AS FROMPATH")
                .append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE")
                .append(" FROM T_ABI_FILE_RESOURCE FR WHERE FR.FSPACEID IN ");
        // The IN list is built from spaceIds.size(), and addAll then binds the ids in list order
        // to match it.
        sqlMainPart.append(SqlUtil.appendInCondition("", spaceIds.size()));
        searchTextList.addAll(spaceIds);
        final StringBuilder sqlJoinPart = new StringBuilder();
        sqlJoinPart.append(" AND FR.FFROMTYPE = '").append(ResourceFromType.FONTLIBRARY.name()).append("') FR")
                .append(" LEFT JOIN T_ABI_FONT_RESOURCE QFR ON QFR.FID = FR.FFROMID")
                .append(" LEFT JOIN T_ABI_FONT_LIB QFL ON QFL.FID = QFR.FFONTID");

        if (StringUtils.isNotEmpty(searchText)) {
            sqlMainPart.append(" AND UPPER(FR.FDISPLAYNAME) LIKE ?");
            searchTextList.add("%" + searchText.toUpperCase() + "%");
        }
        sqlMainPart.append(sqlJoinPart);
        sqlList.add(sqlMainPart.toString());
    }

    /**
     * Font libraries contribute no schedule records; the lists are left unchanged.
     */
    @Override
    public void buildScheduleRecordQuerySQL(final String spaceId, final List<String> sqlList, final List<Object> paramList) {
    }

    /**
     * Always an empty, unmodifiable list, whatever the date range.
     */
    @Override
    public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(final Date dateMin, final Date dateMax)
            throws AbstractIntegratedException, ResourceManagementException {
        return Collections.emptyList();
    }

    /**
     * No-op: no schedule executions come from the font library.
     */
    @Override
    public void processAllScheduleExecuteListQuerySQL(final List<String> sqlList, final List<Object> paramList,
                                                      final String spaceId, final String searchText, final Integer currentStatus,
                                                      final Integer currentScheduleType, final Long startDateTimeStamp, final Long endDateTimeStamp)  {
    }

    /**
     * No-op, as for the single-space variant.
     */
    @Override
    public void processAllScheduleExecuteListQuerySQLByIds(final List<String> sqlList, final List<Object> paramList,
                                                           final List<String> spaceId, final String searchText, final Integer currentStatus,
                                                           final Integer currentScheduleType, final Long startDateTimeStamp, final Long endDateTimeStamp)   {
    }

    /**
     * 解析拼接信息，填充字体ID、目录名及来源是否存在
     */
    @Override
    public void handleConcatInfo(final FileResourceVO fileResourceVO){
        final String concatInfoStr = fileResourceVO.getConcatInfo();
        // The split result must hold at least three elements, read by fixed index below, or an
        // ArrayIndexOutOfBoundsException is thrown.
        final String[] concatInfo = StringUtils.splitConcatInfos(concatInfoStr);
        final int FONT_ID_INDEX = 0;
        final int CREATOR_ID_INDEX = 1;
        final int FONT_CODE_INDEX = 2;
        final String fontId = concatInfo[FONT_ID_INDEX];
        final String creatorId = concatInfo[CREATOR_ID_INDEX];
        final String fontCode = concatInfo[FONT_CODE_INDEX];
        // For parts [F1, U1, ARIAL], fromPath becomes F1, the display name ARIAL and sourceExist
        // true; a blank font id marks the source as missing.
        fileResourceVO.setFromPath(fontId);
        fileResourceVO.setFromPathName(buildFromPathName(fontCode, creatorId));
        fileResourceVO.setSourceExist(StringUtils.isNotBlank(fontId));
    }

    private boolean isPresetRole(final String userId) {
        return userId != null && userId.equals(IntegratedHelper.getPresetUserId());
    }

    /**
     * 组装显示的目录名
     */
    private String buildFromPathName(final String fontCode, final String creatorId) {
        // The display name is the font code alone; creatorId does not affect it.
        return fontCode;
    }
}
