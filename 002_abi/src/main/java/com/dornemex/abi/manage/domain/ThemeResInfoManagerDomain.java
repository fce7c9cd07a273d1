/*
 * Builds the theme module's SQL for the file-usage and schedule-execution queries, and turns a
 * file row's concatenated theme info into display fields. Each build method appends at most one
 * SQL string to the caller's SQL list and its bind values to the matching parameter list in
 * placeholder order, so those lists can also hold entries from other sources. Theme and group rows
 * are joined with LEFT JOIN, so a file or run whose theme is gone still appears with empty theme
 * parts, and handleConcatInfo relies on that empty id. A lazily created theme DAO serves the
 * direct lookup of the current user's execution records.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.resource.domain.IResInfoManagerDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.resource.model.QueryResourceVo;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * 
 * @note
 *       <P>
 *       Description: 记录资源控制台主题模块特殊处理类
 *       </P>
 */
public class ThemeResInfoManagerDomain implements IResInfoManagerDomain {

	/**
	 * Executor the theme DAO is built with; set once in the constructor.
	 */
	private IDBExecutor dbExecutor;
	/**
	 * Supplies the user id used by findScheduleExecuteListByUserId.
	 */
	private UserContext userContext;

	/**
	 * Created on first use by getThemeDao and reused for every later call.
	 */
	private IThemeDao iThemeDao;

	/**
	 * Stores only the executor and user context; no DAO exists until getThemeDao first runs.
	 */
	public ThemeResInfoManagerDomain(UserContext userContext, IDBExecutor dbExecutor,
			ITransactionManagement tx) {
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	/**
	 * Builds the theme DAO on the stored executor the first time it is needed, then returns the
	 * same instance.
	 */
	private IThemeDao getThemeDao() {
		if (iThemeDao == null) {
			iThemeDao = new ThemeDaoImpl(dbExecutor);
		}
		return iThemeDao;
	}

	/**
	 * 获取用户文件来源关联主题SQL<br>
	 * 
	 * 1.查询使用文件列表时，需关联主题，获取主题信息<br>
	 * 2.查询主题及定时任务来源且存在文件
	 * 
	 * @param spaceId
	 * @param fromType
	 * @param searchText
	 * @param sqlList
	 * @param searchTextList
	 */
	@Override
	public void buildFileUsageQuerySQL(String spaceId, ResourceFromType fromType, String searchText,
			List<String> sqlList, List<String> searchTextList) {
		// Only the three theme source types, or no type at all, produce SQL; any other fromType
		// leaves both lists unchanged.
		if (fromType == null || fromType == ResourceFromType.THEME
				|| fromType == ResourceFromType.THEMESCHEDULE
				|| fromType == ResourceFromType.THEMESOURCECONVERT) {
			StringBuilder sqlBuilder = new StringBuilder();
			// The outer SELECT reads the filtered subquery FR; FROMPATH joins theme id, theme name
			// and group name with '/', and ISNULL turns missing rows into empty parts, e.g.
			// "t1/Sales/Finance", or "//" when the theme row is gone.
			sqlBuilder
					.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ");
			// 获取主题
			sqlBuilder
					.append(" TO_CHAR(ISNULL(T.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(T.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(TG.FNAME,'')) AS FROMPATH");
			// Filtering happens in the inner subquery before the joins; its WHERE is left open so
			// the search and type conditions can be appended and the subquery closed later.
			sqlBuilder
					.append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR WHERE FR.FSPACEID = ? ");
			// Bind values must follow placeholder order: space id first, then the optional search
			// pattern, then the optional type.
			searchTextList.add(spaceId);
			if (StringUtils.isNotBlank(searchText)) {
				sqlBuilder.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
				// Case-insensitive contains match: searchText "abc" binds "%ABC%" against the
				// upper-cased display name.
				searchTextList.add("%" + searchText.toUpperCase() + "%");
			}
			// Holds the type filter, the closing parenthesis with alias FR, and the joins, which
			// must come after every inner condition.
			StringBuilder sqlBuilderOfEnd = new StringBuilder();
			// 未指定来源
			if (fromType == null) {
				// With no type given, all three theme types are matched by literals, so no bind
				// value is added.
				sqlBuilderOfEnd
						.append(" AND (FR.FFROMTYPE='THEME' OR FR.FFROMTYPE='THEMESCHEDULE' OR FR.FFROMTYPE='THEMESOURCECONVERT')) FR ");
			} else {
				sqlBuilderOfEnd.append(" AND FR.FFROMTYPE = ? ) FR ");
				// The type's persisted form is bound last, matching the final placeholder.
				searchTextList.add(fromType.toPersistance());
			}
			// LEFT JOIN keeps files whose theme or theme group row no longer exists.
			sqlBuilderOfEnd.append(" LEFT JOIN T_ABI_THEME T ON FR.FFROMID=T.FID ");
			sqlBuilderOfEnd
					.append(" LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID ");
			sqlBuilder.append(sqlBuilderOfEnd);
			sqlList.add(sqlBuilder.toString());
		}
	}

	@Override
	public void buildFileUsageQuerySQLByIds(List<String> spaceIds, ResourceFromType fromType, String searchText,
			List<String> sqlList, List<String> searchTextList) {
		// Same as buildFileUsageQuerySQL, but filters on several spaces with an IN list.
		if (fromType == null || fromType == ResourceFromType.THEME
				|| fromType == ResourceFromType.THEMESCHEDULE
				|| fromType == ResourceFromType.THEMESOURCECONVERT) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder
					.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ");
			// 获取主题
			sqlBuilder
					.append(" TO_CHAR(ISNULL(T.FID,'')) ||  TO_CHAR('/') ||  TO_CHAR(ISNULL(T.FNAME,'')) ||  TO_CHAR('/') ||  TO_CHAR(ISNULL(TG.FNAME,'')) AS FROMPATH ");
			sqlBuilder
					.append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR WHERE FR.FSPACEID IN ");
			// The IN condition is built for spaceIds.size() entries and every id is bound right
			// after, in list order, ahead of the search pattern and type.
			sqlBuilder.append(SqlUtil.appendInCondition("", spaceIds.size()));
			searchTextList.addAll(spaceIds);
			if (StringUtils.isNotBlank(searchText)) {
				sqlBuilder.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
				searchTextList.add("%" + searchText.toUpperCase() + "%");
			}
			StringBuilder sqlBuilderOfEnd = new StringBuilder();
			// 未指定来源
			if (fromType == null) {
				sqlBuilderOfEnd
						.append(" AND (FR.FFROMTYPE='THEME' OR FR.FFROMTYPE='THEMESCHEDULE' OR FR.FFROMTYPE='THEMESOURCECONVERT')) FR ");
			} else {
				sqlBuilderOfEnd.append(" AND FR.FFROMTYPE = ? ) FR ");
				searchTextList.add(fromType.toPersistance());
			}
			sqlBuilderOfEnd.append(" LEFT JOIN T_ABI_THEME T ON FR.FFROMID=T.FID ");
			sqlBuilderOfEnd
					.append(" LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID ");
			sqlBuilder.append(sqlBuilderOfEnd);
			sqlList.add(sqlBuilder.toString());
		}
	}

	/**
	 * 获取历史定时任务来源SQL<br>
	 * 
	 * @param spaceId
	 * @param sqlList
	 * @param paramList
	 */
	@Override
	public void buildScheduleRecordQuerySQL(String spaceId, List<String> sqlList,
			List<Object> paramList) {
		// Selects theme extraction runs (method name 'extractThemeData') of one space inside a
		// time window; SCHEDULEOPERATION prefixes the id/name/group path with 'THEME', e.g.
		// "THEME/t1/Sales/Finance".
		String sql = " SELECT  SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME,"
				+ " SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, "
				+ " TO_CHAR('THEME') || TO_CHAR('/') || TO_CHAR(ISNULL(T.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(T.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(TG.FNAME,'')) AS SCHEDULEOPERATION "
				+ " FROM "
				+ " (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME"
				+ " FROM T_ABI_SCHEDULE_EXECUTE SE"
				+ " WHERE SE.FSPACEID = ? "
				+ " AND SE.FMETHODNAME='extractThemeData' " + "AND SE.FEXECUTETIME>=?"
				+ " AND SE.FEXECUTETIME<=?) SE "
				+ " LEFT JOIN T_ABI_THEME T ON SE.FSOURCEID=T.FID "
				+ " LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID ";

		sqlList.add(sql);

		// The window bounds come from DateUtils.getTimeMin and getTimeMax applied to the current
		// time, and are bound after the space id in placeholder order.
		Date date = new Date();
		paramList.add(spaceId);
		paramList.add(DateUtils.getTimeMin(date));
		paramList.add(DateUtils.getTimeMax(date));
	}

	/**
	 * 
	 * 获取查询执行记录列表SQL<br>
	 * 
	 * 1.执行定时任务连接T_ABI_SCHEDULE_EXECUTE表<br>
	 * 2.添加定时任务SPACEID过滤条件<br>
	 * 3.添加执行状态及搜索文本过滤条件<br>
	 * 
	 * @param sqlList
	 * @param paramList
	 * @param spaceId
	 * @param searchText
	 * @param currentStatus
	 * @param currentScheduleType
	 * @param startDateTimeStamp
	 * @param endDateTimeStamp
	 */
	@Override
	public void processAllScheduleExecuteListQuerySQL(List<String> sqlList,
			List<Object> paramList, String spaceId, String searchText,
			Integer currentStatus, Integer currentScheduleType, Long startDateTimeStamp,
			Long endDateTimeStamp) {

		// Outer select over subquery SE, as in the file query; the subquery's WHERE is left open
		// for the status and search filters.
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder
				.append("SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME,"
						+ " SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, ");
		sqlBuilder
				.append(" TO_CHAR('THEME') || TO_CHAR('/') || TO_CHAR(ISNULL(T.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(T.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(TG.FNAME,'')) AS SCHEDULEOPERATION FROM ");
		sqlBuilder
				.append(" (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME,"
						+ " SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME"
						+ " FROM T_ABI_SCHEDULE_EXECUTE SE" + " WHERE SE.FSPACEID = ? "
						+ " AND SE.FMETHODNAME='extractThemeData' ");

		// Time bounds, subquery close and joins are kept apart and appended last, so the status
		// and search conditions land inside the subquery ahead of the two time placeholders.
		StringBuilder sqlBuilderOfEnd = new StringBuilder();
		sqlBuilderOfEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ");
		sqlBuilderOfEnd.append(" LEFT JOIN T_ABI_THEME T ON SE.FSOURCEID=T.FID ");
		sqlBuilderOfEnd
				.append(" LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID ");

		// 追加查询条件SQL
		if (QueryResourceVo.QueryStatus.EXECUTESTATE_SUCCESS.isStatus(currentStatus)) {
			// Status filters use literals only and add no bind values; when currentStatus matches
			// none of the five statuses, no state filter is added.
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 1 ");
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_DEFEAT
				.isStatus(currentStatus)) {
			// Failure here means any state other than the four the other branches select: 0, 1, 5
			// and 6.
			sqlBuilder
					.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) "); // 失败状态非成功、进行中、不匹配、未部分错误的结果
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_PROGRESS
				.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 0 ");
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_UNMATCHED
				.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 5 ");
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_PART_ERROR
				.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 6 ");
		}

		if (StringUtils.isNotBlank(searchText)) {
			// The pattern is matched against schedule name and source name joined together, so
			// "Daily" and "Sales" form "DAILYSALES" and a search for "ysa" also matches.
			sqlBuilder.append(" AND (UPPER(SE.FSCHEDULENAME || SE.FSOURCENAME) LIKE ")
					.append("?)");
		}
		sqlBuilder.append(sqlBuilderOfEnd);
		// Only a null, ALL or ETD schedule type adds the SQL; for any other type neither list
		// changes, which keeps SQL and bind values in step.
		if (currentScheduleType == null
				|| QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL
						.isType(currentScheduleType)
				|| QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ETD
						.isType(currentScheduleType)) {
			// 全部来源或仅历史来源
			sqlList.add(sqlBuilder.toString());
			// Values follow placeholder order: space id, optional search pattern, then start and
			// end; the two Long stamps are unboxed here, so they must not be null.
			paramList.add(spaceId);
			if (StringUtils.isNotBlank(searchText)) {
				paramList.add("%" + searchText.toUpperCase() + "%");
			}
			paramList.add(new Date(startDateTimeStamp));
			paramList.add(new Date(endDateTimeStamp));
		}
	}

	@Override
	public void processAllScheduleExecuteListQuerySQLByIds(List<String> sqlList,
			List<Object> paramList, List<String> spaceIds, String searchText,
			Integer currentStatus, Integer currentScheduleType, Long startDateTimeStamp,
			Long endDateTimeStamp) {

		// Same as processAllScheduleExecuteListQuerySQL, with an IN list over spaceIds in place of
		// the single space id.
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder
				.append("SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME,"
						+ " SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, ");
		sqlBuilder
				.append(" TO_CHAR('THEME') || TO_CHAR('/') || TO_CHAR(ISNULL(T.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(T.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(TG.FNAME,'')) AS SCHEDULEOPERATION FROM ");
		sqlBuilder
				.append(" (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME,"
						+ " SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME"
						+ " FROM T_ABI_SCHEDULE_EXECUTE SE" + " WHERE SE.FSPACEID IN ");
		// The ids are bound by addAll(spaceIds) below, in list order, before the search pattern
		// and time bounds.
		sqlBuilder.append(SqlUtil.appendInCondition("", spaceIds.size()));
		sqlBuilder.append(" AND SE.FMETHODNAME='extractThemeData' ");

		StringBuilder sqlBuilderOfEnd = new StringBuilder();
		sqlBuilderOfEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ");
		sqlBuilderOfEnd.append(" LEFT JOIN T_ABI_THEME T ON SE.FSOURCEID=T.FID ");
		sqlBuilderOfEnd
				.append(" LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID ");

		// 追加查询条件SQL
		if (QueryResourceVo.QueryStatus.EXECUTESTATE_SUCCESS.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 1 ");
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_DEFEAT
				.isStatus(currentStatus)) {
			sqlBuilder
					.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");  // 失败状态非成功、进行中、不匹配、未部分错误的结果
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_PROGRESS
				.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 0 ");
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_UNMATCHED
				.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 5 ");
		} else if (QueryResourceVo.QueryStatus.EXECUTESTATE_PART_ERROR
				.isStatus(currentStatus)) {
			sqlBuilder.append(" AND SE.FEXECUTESTATE = 6 ");
		}

		if (StringUtils.isNotBlank(searchText)) {
			sqlBuilder.append(" AND (UPPER(SE.FSCHEDULENAME || SE.FSOURCENAME) LIKE ")
					.append("?)");
		}
		sqlBuilder.append(sqlBuilderOfEnd);
		if (currentScheduleType == null
				|| QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL
						.isType(currentScheduleType)
				|| QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ETD
						.isType(currentScheduleType)) {
			// 全部来源或仅历史来源
			sqlList.add(sqlBuilder.toString());
			paramList.addAll(spaceIds);
			if (StringUtils.isNotBlank(searchText)) {
				paramList.add("%" + searchText.toUpperCase() + "%");
			}
			paramList.add(new Date(startDateTimeStamp));
			paramList.add(new Date(endDateTimeStamp));
		}
	}

	/**
	 * 
	 * 处理文件关联主题信息<br>
	 * 
	 * 1.字符拼接来源名称和全路径<br>
	 * 2.判定来源是否已删除
	 * 
	 * @param fileResourceVO
	 */
	@Override
	public void handleConcatInfo(FileResourceVO fileResourceVO) {
		String concatInfo = fileResourceVO.getConcatInfo();
		// 0.T_ABI_THEME.FID;1.T_ABI_THEME.FNAME;2.T_ABI_THEME_GROUP.FNAME
		int themeIdIndex = 0;
		int themeNameIndex = 1;
		int themeGroupNameIndex = 2;
		// infos holds theme id, theme name and group name at indexes 0, 1 and 2, the order in
		// which FROMPATH builds them.
		String[] infos = StringUtils.splitConcatInfos(concatInfo);
		// 判定来源是否存在
		if (StringUtils.isNotBlank(infos[themeIdIndex])) {
			// A non-blank theme id means the joined theme row still exists; fromPathName is then
			// group before theme, e.g. infos ["t1","Sales","Finance"] gives "Finance/Sales", while
			// a blank id leaves sourceExist and fromPathName as they were.
			fileResourceVO.setSourceExist(true);
			// 设置全路径名称（主题组/主题）
			fileResourceVO.setFromPathName(infos[themeGroupNameIndex] + "/"
					+ infos[themeNameIndex]);
		}
		// The name is set even when the id is blank, so a row whose theme is gone gets the empty
		// name part.
		fileResourceVO.setFromName(infos[themeNameIndex]);
	}

	/**
	 * 获取一个时间段内主题的执行记录
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(Date startDate,
			Date endDate) throws AbstractIntegratedException,
			ResourceManagementException {
		// Reads the records of the user in userContext for the given range through the theme DAO;
		// a SQLException is rethrown wrapped in ResourceManagementException.
		try {
			return getThemeDao().findScheduleExecuteListByUserId(userContext.getUserId(),startDate, endDate);
		} catch (SQLException e) {
			throw new ResourceManagementException(e);
		}
	}
}
