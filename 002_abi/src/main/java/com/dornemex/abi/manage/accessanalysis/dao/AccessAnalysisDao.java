/*
 * Builds and runs the SQL behind the access analysis reports, which count and list operation
 * records from T_ABI_OPERATION_RECORD joined to publishes in T_ABI_PUBLISH, grouped by user, by
 * publish or not at all. Most list methods have a count partner with the same filters, so a pager
 * can show totals next to a page. Each query starts as a template whose markers (#1, #2, #P, #E,
 * #L) are replaced with condition text and whose %s slots are filled by String.format. The bound
 * values go into a params list in the same order as the ? marks in the final text. Rows become
 * models inside a ResultHandler, and display names are then added with one batched user lookup.
 */
package com.dornemex.abi.manage.accessanalysis.dao;

import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.Messages.ProjectName;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.manage.accessanalysis.model.DataAccessModel;
import com.dornemex.abi.manage.accessanalysis.model.OperationRecordVo;
import com.dornemex.abi.manage.accessanalysis.model.UserAccessModel;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.push.email.model.EmailNameRule;
import com.dornemex.abi.push.email.model.EmailNameRule.NameRuleType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance holds the executor and user context it was built with, plus a cache of publish
 * target domains that it fills lazily and reuses across calls on that instance.
 */
public class AccessAnalysisDao {

	/**
	 * 数据操作对象
	 */
	private IDBExecutor dbExecutor;

	/**
	 * Used for the localized creator labels and passed to PublishTargetDomainFactory. The other
	 * Messages lookups in this class take no context.
	 */
	private UserContext userContext;
	
	/**
	 * Publish target domains keyed by numeric publish type. The map stays null until the first row
	 * that needs a path name reaches getPublishTargetDomain.
	 */
	private Map<Integer, AbstractPublishTargetDomain> publishTargetDomainMap;
	
	/**
	 * Whitelist of names allowed into the ORDER BY text. Sort field and direction are spliced into
	 * the SQL by String.format instead of being bound, so only these nine names, or the default
	 * the caller supplies, ever reach a query.
	 */
	private Set<String> sortField = new HashSet<String>(18);
	
	public AccessAnalysisDao(IDBExecutor dbExecutor, UserContext userContext){
		// Matching is exact and case-sensitive, so 'QING_VISIT' is not in the set and falls back
		// to the default.
		sortField.addAll(Arrays.asList("qing_visit",
				"qing_export",
				"qing_print",
				"qing_publish",
				"qing_push",
				"qing_total",
				"operationTime",
				"operationType",
				"createTime"));
		
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}
	
	/**
	 * Returns field when it is whitelisted and defaultField otherwise. Callers pass 'qing_visit'
	 * as the default for aggregated lists and 'operationTime' for record lists. A null field
	 * misses the set and also yields the default.
	 */
	private String getSortField(String field, String defaultField){
		if(sortField.contains(field)){
			return field;
		}
		return defaultField;
	}
	
	/**
	 * Reduces any input to exactly DESC or ASC. Null or empty gives DESC, and 'desc' or 'Desc'
	 * gives DESC once upper-cased. Every other non-empty value, such as 'asc' or 'up', gives ASC.
	 */
	private String getSortDirection(String direction){
		String defaultSortDirection = "DESC";
		if(StringUtils.isNotEmpty(direction) && !defaultSortDirection.equals(direction.toUpperCase())){
			return "ASC";
		}
		return defaultSortDirection;
	}
	
	/**
	 * Counts the distinct users who have at least one qualifying operation in the time range. The
	 * inner query keeps records that are not type '1' and have app type and source type '0', joins
	 * them to publishes and groups by user. The outer query then counts those groups. #1 takes an
	 * optional user condition and #2 an optional owner condition.
	 */
	private static final String QUERY_NUMBEROFOPERATIONS_COUNT_BY_AGGUSER = 
			"SELECT COUNT(1) AS ACCESS_COUNT " + 
			" FROM " + 
			" ( SELECT R.FUSERID " + 
			"  FROM " + 
			" ( SELECT FSOURCEID, FUSERID " + 
			"    FROM T_ABI_OPERATION_RECORD " + 
			"    WHERE #1 (FOPERATIONTIME BETWEEN ? AND ?) AND FOPERATIONTYPE != '1' " + 
			"    AND FAPPTYPE = '0' AND FSOURCETYPE = '0' " + 
			"  ) R INNER JOIN " + 
			" ( SELECT FID " + 
			"    FROM T_ABI_PUBLISH " + 
			"     #2 " + 
			"  ) P ON R.FSOURCEID = P.FID " + 
			"  GROUP BY R.FUSERID " + 
			" ) R";

	/**
	 * Gives the total row count for getNumberOfOperationsByAggUser under the same filters. userIds
	 * must not be null. An empty list means every user.
	 */
	public Integer getNumberOfOperationsCountByAggUser(List<String> userIds, Date startTime, Date endTime)
			throws AbstractIntegratedException, SQLException{
		String sql = QUERY_NUMBEROFOPERATIONS_COUNT_BY_AGGUSER;
		
		//根据用户id集合构造的sql
        if(userIds.size() <=0 ){
        	// With no user filter, #1 vanishes and the WHERE begins directly with the time range.
        	sql = sql.replace("#1", "");
        }else{
        	InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(userIds.size());
    		// The builder's condition is sized to the list, and its placeholders are bound by the
    		// ids that go first into params. The trailing AND joins it to the time-range clause.
    		// Because #1 sits before 'BETWEEN ? AND ?', the ids must come before the two dates.
    		sql = sql.replace("#1", inSqlConditionBuilder.build("FUSERID") + "AND");
        }
		// For a non-admin, #2 becomes "WHERE FOWNERID != '<preset user id>'", which hides
		// publishes owned by the preset user. For an admin it becomes empty and no owner filter
		// applies.
		sql = sql.replace("#2", addPresetAuthFilter("WHERE FOWNERID"));
		// Parameter order mirrors placeholder order: user ids, then start, then end. With two ids
		// the array is [id1, id2, startTime, endTime].
		List<Object> params = new ArrayList<Object>(userIds.size() + 2);
		params.addAll(userIds);
		params.add(startTime);
		params.add(endTime);
		return dbExecutor.query(sql, params.toArray(),
				new ResultHandler<Integer>() {
					@Override
					public Integer handle(ResultSet rs) throws SQLException {
						// An aggregate COUNT without GROUP BY returns one row, so the 0 fallback
						// only covers an empty result set.
						if (rs.next()) {
							return rs.getInt("ACCESS_COUNT");
						}
						return 0;
					}
				});
	}

	// @formatter:off
	private static final String QUERY_NUMBEROFOPERATIONS_BY_AGGUSER = 
			"SELECT TOP %s,%s R.FUSERID, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT, COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT, COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT, COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH, COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH, COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL " + 
			"FROM " + 
			"( SELECT FSOURCEID, FUSERID, FOPERATIONTYPE " + 
			"   FROM T_ABI_OPERATION_RECORD " + 
			"   WHERE #1 (FOPERATIONTIME BETWEEN ? AND ?) AND FOPERATIONTYPE != '1' " + 
			"   AND FAPPTYPE = '0' AND FSOURCETYPE = '0' " + 
			" ) R INNER JOIN " + 
			" ( SELECT FID " + 
			"   FROM T_ABI_PUBLISH " + 
			"    #2 " + 
			" ) P ON R.FSOURCEID = P.FID " + 
			" GROUP BY R.FUSERID ORDER BY %s %s";
	// @formatter:on
	
	public List<UserAccessModel> getNumberOfOperationsByAggUser(List<String> userIds,
			Date startTime, Date endTime, String field, String order, final Integer offset, final Integer pageSize)
			throws AbstractIntegratedException, SQLException {
		// Format runs before the markers are replaced. pageSize fills the first TOP slot and
		// offset the second, so pageSize 20 with offset 40 gives 'TOP 20,40'. The whitelisted
		// field and the direction then fill ORDER BY. Each output row carries COUNT-over-CASE
		// totals per type: visit '0', export '2', print '3', publish '4', push '5', plus a total
		// of every type except '1'.
		String sql = QUERY_NUMBEROFOPERATIONS_BY_AGGUSER;
		sql = String.format(sql, pageSize, offset, getSortField(field, "qing_visit"), getSortDirection(order));
		//根据用户id集合构造的sql
        if(userIds.size() <=0 ){
        	sql = sql.replace("#1", "");
        }else{
        	InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(userIds.size());
    		sql = sql.replace("#1", inSqlConditionBuilder.build("FUSERID") + "AND");
        }
		sql = sql.replace("#2", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(userIds.size() + 2);
		params.addAll(userIds);
		params.add(startTime);
		params.add(endTime);
		List<UserAccessModel> userAccessModels = dbExecutor.query(sql, params.toArray(),
				new ResultHandler<List<UserAccessModel>>() {
			@Override
			public List<UserAccessModel> handle(ResultSet rs) throws SQLException {
				// pageSize only sets the list's initial capacity. The rows that arrive are decided
				// by the TOP clause.
				List<UserAccessModel> userAccessModels = new ArrayList<UserAccessModel>(
						pageSize);
				while (rs.next()) {
					UserAccessModel userAccessModel = new UserAccessModel();
					userAccessModel.setUserId(rs.getString("FUSERID"));
					userAccessModel.setVisit(rs.getInt("QING_VISIT"));
					userAccessModel.setExport(rs.getInt("QING_EXPORT"));
					userAccessModel.setPrint(rs.getInt("QING_PRINT"));
					userAccessModel.setPublish(rs.getInt("QING_PUBLISH"));
					userAccessModel.setPush(rs.getInt("QING_PUSH"));
					userAccessModel.setTotal(rs.getInt("QING_TOTAL"));
					userAccessModels.add(userAccessModel);
				}
				return userAccessModels;
			}
		});
		// The user ids are gathered into a set of Long so each user is looked up once, in a single
		// call to IntegratedHelper.getUserAndName. Long.parseLong requires every FUSERID to be
		// numeric.
		Set<Long> fixUserIds = new HashSet<Long>(userAccessModels.size());
		for (UserAccessModel userAccessModel : userAccessModels) {
			fixUserIds.add(Long.parseLong(userAccessModel.getUserId()));
		}
		Map<String, Map<String, Object>> nameAndUserName = IntegratedHelper.getUserAndName(new ArrayList<Long>(fixUserIds));
		for (UserAccessModel userAccessModel : userAccessModels) {
			// The lookup map is read with the string id. The label is name(username), so name
			// 'Sales' with username 'sales01' gives 'Sales(sales01)'.
			Map<String, Object> nameAndUserNameMap = nameAndUserName.get(userAccessModel.getUserId());
			userAccessModel.setUserName(nameAndUserNameMap.get("name") + "(" + nameAndUserNameMap.get("username") + ")");
		}
		return userAccessModels;
	}

	/**
	 * Counts the rows of the single-user, per-publish report. The template unions three branches:
	 * ordinary publishes, email timed push configs reached through send logs, and mobile timed
	 * push configs reached through push records. Each branch has its own user marker, so the user
	 * id and the two dates are bound three times, nine values in all.
	 */
	public Integer getNumberOfOperationsCountBySingleUserAggPublish(String userId, Date startTime, Date endTime)
			throws AbstractIntegratedException, SQLException {
		String sql = getAccessAnalysisAggPublishCountSql();
		List<Object> params = new ArrayList<Object>(9);
		// #P, #E and #L appear in that order in the template, so the values are appended marker by
		// marker: userId, start, end for each branch.
		sql = sql.replace("#P", "FUSERID = ? AND ");
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		sql = sql.replace("#E", "FUSERID = ? AND ");
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		sql = sql.replace("#L", "FUSERID = ? AND ");
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		// The filter is inserted without WHERE because the template already reads 'WHERE #2
		// P.FTYPE ...'. The trailing AND is added only when a filter exists; otherwise the clause
		// would start with a dangling AND.
		String presetAuthFilter = addPresetAuthFilter("FOWNERID");
		if (StringUtils.isNotEmpty(presetAuthFilter)) {
			sql = sql.replace("#2", presetAuthFilter + "AND");
		} else {
			sql = sql.replace("#2", "");
		}
		return dbExecutor.query(sql, params.toArray(),
				new ResultHandler<Integer>() {
					@Override
					public Integer handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							return rs.getInt("ACCESS_COUNT");
						}
						return 0;
					}
				});
	}

	public List<DataAccessModel> getNumberOfOperationsBySingleUserAggPublish(String userId, Date startTime,
			Date endTime, String field, String order, final Integer offset, final Integer pageSize)
			throws AbstractIntegratedException, SQLException {
		// Uses the same three-branch layout as the count, but each branch also returns display
		// columns and per-type counts. The email and lapp branches sum the counts of every publish
		// tied to the same config and space. Format fills TOP and the final ORDER BY before the
		// markers are replaced.
		String sql = getAccessAnalysisAggPublishSql();
		sql = String.format(sql, pageSize, offset, getSortField(field, "qing_visit"), getSortDirection(order));
		List<Object> params = new ArrayList<Object>(9);
		sql = sql.replace("#P", "FUSERID = ? AND ");
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		sql = sql.replace("#E", "FUSERID = ? AND ");
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		sql = sql.replace("#L", "FUSERID = ? AND ");
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		String presetAuthFilter = addPresetAuthFilter("FOWNERID");
		if (StringUtils.isNotEmpty(presetAuthFilter)) {
			sql = sql.replace("#2", presetAuthFilter + "AND");
		} else {
			sql = sql.replace("#2", "");
		}
		List<DataAccessModel> res = dbExecutor.query(sql, params.toArray(),
				new ResultHandler<List<DataAccessModel>>() {
			@Override
			public List<DataAccessModel> handle(ResultSet rs) throws SQLException {
				// The strategy is fetched once per result set and used only to format each
				// creation time for display.
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar
						.getStrategy(IIntegratedHelperStrategy.class);
				List<DataAccessModel> dataAccessModels = new ArrayList<DataAccessModel>(
						pageSize);
				while (rs.next()) {
					DataAccessModel dataAccessModel = new DataAccessModel();
					dataAccessModel.setId(rs.getString("FID"));
					dataAccessModel.setPubName(rs.getString("FNAME"));
					dataAccessModel.setPubPath(rs.getString("FPATH"));
					// 'emailTimedPush' is the constant FPATH that the email branch emits, and that
					// branch's FNAME is NULL. The display name comes from the XML name rule in
					// FEMAILNAMERULE; a null rule leaves the name unset.
					if ("emailTimedPush".equals(dataAccessModel.getPubPath())) {// 邮件定时推送
						byte[] emailNameRuleBytes = rs.getBytes("FEMAILNAMERULE");
						if (null != emailNameRuleBytes) {
							dataAccessModel.setPubName(bytes2EmailNameRule(emailNameRuleBytes));
						}
					} else if ("lappTimedPush".equals(dataAccessModel.getPubPath())) {// lapp
						// The lapp branch emits 'lappTimedPush'. When its name rule text is not
						// empty, the config name gets a localized system date suffix, giving
						// '<config name>-<system date label>'. Otherwise FNAME stays as read.
						if (StringUtils.isNotEmpty(rs.getString("flappnamerule"))) {
							dataAccessModel.setPubName(rs.getString("FNAME") + "-"
									+ Messages.getMLS("systemDate", "系统日期", ProjectName.ABI_THEME));
						}
					}
					dataAccessModel.setPubType(rs.getString("FTYPE"));
					dataAccessModel.setCreatorId(rs.getString("FCREATORID"));
					// getTimestamp is dereferenced directly, so every branch must supply a
					// CREATETIME. Both the raw milliseconds and a formatted string are stored on
					// the model.
					long createtime = rs.getTimestamp("CREATETIME").getTime();
					dataAccessModel.setCreateTime(createtime);
					String createTimeFormat = IntegratedHelper.formatDateTime(new Date(createtime));
					dataAccessModel.setCreateTimeFormat(createTimeFormat);
					dataAccessModel.setSourceType(rs.getString("SOURCETYPE"));
					dataAccessModel.setVisit(rs.getInt("QING_VISIT"));
					dataAccessModel.setExport(rs.getInt("QING_EXPORT"));
					dataAccessModel.setPrint(rs.getInt("QING_PRINT"));
					dataAccessModel.setPublish(rs.getInt("QING_PUBLISH"));
					dataAccessModel.setPush(rs.getInt("QING_PUSH"));
					dataAccessModel.setTotal(rs.getInt("QING_TOTAL"));
					dataAccessModel.setSpaceId(rs.getString("FSPACEID"));
					dataAccessModel.setSpaceType(rs.getInt("FSPACETYPE"));
					dataAccessModel.setSpaceName(rs.getString("FSPACENAME"));
					// The path name is resolved per row inside the handler. It uses a fixed label
					// for email and lapp rows and a cached publish target domain for the rest.
					String pubPathName = fixPublishPathNames(dataAccessModel.getId(), dataAccessModel.getPubType(), dataAccessModel.getPubPath());
					dataAccessModel.setPubPathName(pubPathName);
					dataAccessModels.add(dataAccessModel);
				}
				return dataAccessModels;
			}
		});
		// Creator labels are filled after the query returns, with one batched user lookup for the
		// whole page.
		fixCreatorName(res);
		return res;
	}

	/**
	 * Counts one user's individual records in the range, optionally narrowed to a single operation
	 * type. Unlike the aggregated queries, the type condition comes from addOperationTypeFilter
	 * rather than a fixed != '1'.
	 */
	public Integer getOperationRecordCountBySingleUserAndOperationType(String userId,
			String operationType, Date startTime, Date endTime) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT COUNT(1) AS ACCESS_COUNT" + 
				" FROM " + 
				" ( SELECT FSOURCEID " + 
				"   FROM T_ABI_OPERATION_RECORD " + 
				"   WHERE #1 #2 (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' " + 
				"   AND FSOURCETYPE = '0' " + 
				" ) R INNER JOIN " + 
				" ( SELECT FID " + 
				"   FROM T_ABI_PUBLISH " + 
				"   #3 " + 
				" ) P ON R.FSOURCEID = P.FID ";
		// #1 holds the user condition and #2 the type condition. Both end in AND so they chain
		// into the time-range clause, and the type condition binds nothing, leaving user id, start
		// and end as the only values.
		sql = sql.replace("#1", "FUSERID = ? AND ");
		sql = addOperationTypeFilter(sql, "#2", operationType);
		sql = sql.replace("#3", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(3);
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if(rs.next()){
					return rs.getInt("ACCESS_COUNT");
				}
				return 0;
			}

		});
	}

	public List<OperationRecordVo> getOperationRecordBySingleUserAndOperationType(String userId,
			String operationType, Date startTime, Date endTime, String field, String order, final Integer offset, final Integer pageSize)
			throws AbstractIntegratedException, SQLException {
		// Pages one user's records together with publish and space details. The inner query joins,
		// sorts and limits the records. The outer query left-joins a union of email send logs and
		// push records on publish id to pick up name rule data, then sorts again.
		String sql = "SELECT QOR.FSOURCEID, QOR.OPERATIONTIME, QOR.FOPERATIONTYPE, QOR.FNAME, QOR.FTYPE, QOR.FPATH, QOR.FCREATORID, QTN.FLAPPNAME, QTN.FLAPPNAMERULE, QTN.FEMAILNAMERULE, QOR.FSPACETYPE, QOR.FSPACENAME " + 
				"FROM " + 
				" ( SELECT TOP %s,%s R.FSOURCEID, R.FOPERATIONTIME AS OPERATIONTIME, R.FOPERATIONTYPE, P.FNAME, P.FTYPE, P.FPATH, P.FCREATORID, P.FSPACETYPE, P.FSPACENAME " + 
				"   FROM " + 
				"   ( SELECT FSOURCEID, FOPERATIONTIME, FOPERATIONTYPE " + 
				"     FROM T_ABI_OPERATION_RECORD " + 
				"     WHERE #1 FUSERID = ? AND (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' " + 
				"     AND FSOURCETYPE = '0' " + 
				"   ) R INNER JOIN " + 
				"   ( SELECT T_PUBLISH.FID, T_PUBLISH.FNAME, T_PUBLISH.FTYPE, T_PUBLISH.FPATH, T_PUBLISH.FCREATORID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME " + 
				"    FROM T_ABI_PUBLISH T_PUBLISH LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON T_PUBLISH.FSPACEID = C_SPACE.FID " + 
				"    #2 " + 
				"   ) P ON R.FSOURCEID = P.FID " + 
				"  ORDER BY %s %s " + 
				" ) QOR LEFT JOIN " + 
				" ( SELECT EL.FPUBLISHID, NULL FLAPPNAME, NULL FLAPPNAMERULE, EC.FNAMERULE AS FEMAILNAMERULE " + 
				"   FROM T_ABI_PUB_EMAIL_CONF EC LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON EC.FID = EL.FCONFIGID   " + 
				"   WHERE EL.FPUBLISHID IS NOT NULL AND EL.FPUBLISHID != ' ' " + 
				"   UNION ALL " + 
				"  SELECT LR.FPUBLISHID, LC.FNAME AS FLAPPNAME, LC.FNAMERULE AS FLAPPNAMERULE, NULL FEMAILNAMERULE   " + 
				"   FROM T_ABI_PUSH_CONFIG_INFO LC LEFT JOIN T_ABI_PUSH_RECORD LR ON LC.FID = LR.FCONFIGID " + 
				"   WHERE LR.FPUBLISHID IS NOT NULL AND LR.FPUBLISHID != ' ' " + 
				" ) QTN ON QOR.FSOURCEID = QTN.FPUBLISHID ORDER BY %s %s";
		// Takes six format arguments: pageSize and offset for TOP, then the same whitelisted field
		// and direction twice. The first pair is the inner ORDER BY, which decides which rows fall
		// in the page. The second is the outer ORDER BY, which restores that order after the join.
		sql = String.format(sql, pageSize, offset, getSortField(field, "operationTime"), getSortDirection(order), 
				getSortField(field, "operationTime"), getSortDirection(order));
		// Here #1 holds only the type condition, placed before the fixed 'FUSERID = ?', so the
		// bound values remain user id, start and end.
		sql = addOperationTypeFilter(sql, "#1", operationType);
		sql = sql.replace("#2", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(3);
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		List<OperationRecordVo> res = dbExecutor.query(sql, params.toArray(), new ResultHandler<List<OperationRecordVo>>() {

			@Override
			public List<OperationRecordVo> handle(ResultSet rs) throws SQLException {
				com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy IntegratedHelper = 
						CustomStrategyRegistrar.getStrategy(com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy.class);
				List<OperationRecordVo> operationRecordVos = new ArrayList<OperationRecordVo>(pageSize);
				while(rs.next()){
					OperationRecordVo operationRecordVo = new OperationRecordVo();
					operationRecordVo.setSourceId(rs.getString("FSOURCEID"));
					long operationtime = rs.getTimestamp("OPERATIONTIME").getTime();
					operationRecordVo.setOperationTime(operationtime);
					String operationTimeFormat = IntegratedHelper.formatDateTime(new Date(operationtime));
					operationRecordVo.setOperationTimeFormat(operationTimeFormat);
					operationRecordVo.setOperationType(rs.getString("FOPERATIONTYPE"));
					operationRecordVo.setPubName(rs.getString("FNAME"));
					operationRecordVo.setPubType(rs.getString("FTYPE"));
					operationRecordVo.setPubPath(rs.getString("FPATH"));
					operationRecordVo.setCreatorId(rs.getString("FCREATORID"));
					operationRecordVo.setSpaceType(rs.getInt("FSPACETYPE"));
					operationRecordVo.setSpaceName(rs.getString("FSPACENAME"));

					// Type 6 rows take their name from the email name rule. Type 2 rows whose path
					// is not 'lightapp' take the push config name, with the system date label
					// appended when a name rule is present. All other rows keep the publish name.
					// pubType must parse as an integer.
					if (6 == Integer.parseInt(operationRecordVo.getPubType())) {
						byte[] emailNameRuleBytes = rs.getBytes("FEMAILNAMERULE");
						if (null != emailNameRuleBytes) {
							operationRecordVo.setPubName(bytes2EmailNameRule(emailNameRuleBytes));
						}
					} else if (2 == Integer.parseInt(operationRecordVo.getPubType())
							&& !"lightapp".equals(operationRecordVo.getPubPath())) {
						if(StringUtils.isNotEmpty(rs.getString("FLAPPNAMERULE"))){
							operationRecordVo.setPubName(rs.getString("FLAPPNAME")+"-"+Messages.getMLS("systemDate", "系统日期", ProjectName.ABI_THEME));
						}else{
							operationRecordVo.setPubName(rs.getString("FLAPPNAME"));
						}
					}
					String pubPathName = fixPublishPathNames(operationRecordVo.getSourceId(), operationRecordVo.getPubType(), operationRecordVo.getPubPath());
					operationRecordVo.setPubPathName(pubPathName);
					operationRecordVos.add(operationRecordVo);
				}
				return operationRecordVos;
			}
			
		});
		// Creator labels follow each record's space type and use one batched lookup.
		fixOperationRecordCreatorName(res);
		return res;
	}

	/**
	 * Counts the rows of the all-publish report by unioning three branch fragments and counting
	 * the result. Each fragment uses its own id list but shares the date range, the space filters
	 * and the single params list.
	 */
	public Integer getNumberOfOperationsCountByAggPublish(List<String> publishIds, List<String> emailPublishIds,
			List<String> lappPublishIds, boolean isSelect, Date startTime, Date endTime, String spaceType, String spaceName, List<String> userIds)
			throws AbstractIntegratedException, SQLException {
		List<Object> params = new ArrayList<Object>(6);
		String sql = "SELECT COUNT(1) AS ACCESS_COUNT FROM (";
		sql += generatePublishAccessCountSql(getPublishedAccessCountSql(), publishIds, startTime, endTime, spaceType, spaceName, userIds, isSelect, params);
		// The fragments must be joined in the order they were generated, because each
		// generatePublishAccessCountSql call appends its bound values to params. Reordering the
		// calls would misalign values and placeholders.
		sql += " UNION ALL " + generatePublishAccessCountSql(getPublishedEmailAccessCountSql(), emailPublishIds, startTime, endTime, spaceType, spaceName, userIds, isSelect, params);
		sql += " UNION ALL " + generatePublishAccessCountSql(getPublishedLappAccessCountSql(), lappPublishIds, startTime, endTime, spaceType, spaceName, userIds, isSelect, params) + ") OCR";
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if(rs.next()){
					return rs.getInt("ACCESS_COUNT");
				}
				return 0;
			}
		});
	}

	/**
	 * Fills #1 and #2 in one branch template and appends the matching bound values in placeholder
	 * order: selected ids, start, end, preset user id, space ids, space type, name pattern. It
	 * returns the SQL fragment, and the caller keeps the params list for the combined query.
	 */
	private String generatePublishAccessCountSql(String sql, List<String> publishIds, Date startTime, Date endTime,
			String spaceType, String spaceName, List<String> userIds, boolean isSelect, List<Object> params)
			throws IntegratedRuntimeException {
		String accessCondition = "";
		// With isSelect false, no id filter applies. With isSelect true and no ids, 'R.FSOURCEID
		// IS NULL' leaves no record that can meet P.FID = R.FSOURCEID, so an empty selection gives
		// an empty branch rather than every publish.
		if (isSelect) {
			accessCondition = "AND R.FSOURCEID IS NULL";
			if (publishIds != null && publishIds.size() > 0) {
				InSqlConditionBuilder publishIdBuilder = new InSqlConditionBuilder(publishIds.size());
				accessCondition = "AND " + publishIdBuilder.build("R.FSOURCEID");
				params.addAll(publishIds);
			}
		}
		sql = sql.replace("#1", accessCondition);
		params.add(startTime);
		params.add(endTime);
		String spaceCondition = "";
		// Non-admins exclude publishes whose space id equals the preset user id. The id is bound
		// here, whereas addPresetAuthFilter compares FOWNERID with a literal.
		if(!IntegratedHelper.isCurrentUserInQingAdminRole()) {
			spaceCondition += "AND P.FSPACEID != ? ";
			params.add(IntegratedHelper.getPresetUserId());
		}
		// The list is matched against P.FSPACEID, so its values are space ids. A null or empty
		// list adds no space condition.
		if (CollectionUtils.isNotEmpty(userIds)) {
			InSqlConditionBuilder spaceIdCondition = new InSqlConditionBuilder(userIds.size());
			spaceCondition += "AND " + spaceIdCondition.build("P.FSPACEID");
			params.addAll(userIds);
		}
		// spaceType must parse as an integer. spaceName is wrapped in % on both sides, so 'fin'
		// matches any space name containing it. The wildcards travel as a bound value, which keeps
		// the SQL text free of % before the caller runs String.format.
		if (StringUtils.isNotEmpty(spaceType)) {
			spaceCondition += "AND C_SPACE.FSPACETYPE = ? ";
			params.add(Integer.parseInt(spaceType));
		}
		if (StringUtils.isNotEmpty(spaceName)) {
			spaceCondition += "AND C_SPACE.FNAME LIKE ? ";
			params.add("%" + spaceName + "%");
		}
		sql = sql.replace("#2", spaceCondition);
		return sql;
	}
	
	/**
	 * Branch for ordinary publishes: every type except 6, with type 2 kept only when its path is
	 * 'lightapp'. Grouping by P.FID makes each publish appear once. The space join lets #2 filter
	 * on C_SPACE columns.
	 */
	private String getPublishedAccessCountSql(){
		String sql = "SELECT P.FID " + 
						" FROM " + 
						" ( SELECT R.FSOURCEID " + 
						"   FROM T_ABI_OPERATION_RECORD R " + 
						"   WHERE 1 = 1 #1 AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' " + 
						"   AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
						"  ) R INNER JOIN " + 
						" ( SELECT P.FID " + 
						"   FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID " + 
						"  WHERE 1 = 1 #2 AND P.FTYPE != '6' AND (P.FTYPE != '2' " + 
						"   OR (P.FTYPE = '2' AND P.FPATH = 'lightapp')) " + 
						"  ) P ON P.FID = R.FSOURCEID " + 
						" GROUP BY P.FID ";
		return sql;
	}
	
	/**
	 * Email branch. Type 6 publishes with qualifying records are mapped to their configs through
	 * the send log and grouped by config. The final join keeps only configs that still have a row,
	 * so each such config counts once.
	 */
	private String getPublishedEmailAccessCountSql(){
		String sql = " SELECT EC.FID " + 
				" FROM " + 
				" ( SELECT EL.FCONFIGID " + 
				"   FROM " + 
				"    ( SELECT P.FID " + 
				"      FROM " + 
				"       ( SELECT R.FSOURCEID " + 
				"         FROM T_ABI_OPERATION_RECORD R " + 
				"         WHERE 1 = 1 #1 AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' " + 
				"         AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
				"       ) R INNER JOIN " + 
				"       ( SELECT P.FID " + 
				"         FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID " + 
				"        WHERE 1 = 1 #2 AND P.FTYPE = '6' " + 
				"       ) P ON P.FID = R.FSOURCEID " + 
				"      GROUP BY P.FID " + 
				"    ) ET LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON ET.FID = EL.FPUBLISHID " + 
				"     GROUP BY EL.FCONFIGID " + 
				" ) OET LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON OET.FCONFIGID = EC.FID WHERE EC.FID IS NOT NULL";
		return sql;
	}
	
	/**
	 * Lapp branch, with the same shape as the email branch, for type 2 publishes whose path is not
	 * 'lightapp'. These are mapped to push configs through push records.
	 */
	private String getPublishedLappAccessCountSql(){
		String sql = " SELECT LC.FID " + 
					" FROM " + 
					" ( SELECT LR.FCONFIGID " + 
					"   FROM " + 
					"    ( SELECT P.FID " + 
					"      FROM " + 
					"       ( SELECT R.FSOURCEID " + 
					"         FROM T_ABI_OPERATION_RECORD R " + 
					"         WHERE 1 = 1 #1 AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' " + 
					"         AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
					"       ) R INNER JOIN " + 
					"       ( SELECT P.FID " + 
					"         FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID " + 
					"        WHERE 1 = 1 #2 AND P.FTYPE = '2' AND P.FPATH != 'lightapp' " + 
					"       ) P ON P.FID = R.FSOURCEID " + 
					"      GROUP BY P.FID " + 
					"    ) LT LEFT JOIN T_ABI_PUSH_RECORD LR ON LT.FID = LR.FPUBLISHID " + 
					"     GROUP BY LR.FCONFIGID " + 
					" ) OLT LEFT JOIN T_ABI_PUSH_CONFIG_INFO LC ON OLT.FCONFIGID = LC.FID WHERE LC.FID IS NOT NULL ";
		return sql;
	}

	/**
	 * Pages the all-publish report with the same branch rules and filters as
	 * getNumberOfOperationsCountByAggPublish. The branch fragments here select display columns and
	 * per-type counts as well.
	 */
	public List<DataAccessModel> getNumberOfOperationsByAggPublish(List<String> publishIds, List<String> emailPublishIds, 
			List<String> lappPublishIds, boolean isSelect, Date startTime,Date endTime, String spaceType, String spaceName, List<String> personalSpaceIds, String field, String order, 
			final Integer offset, final Integer pageSize) throws AbstractIntegratedException,
			SQLException {
		List<Object> params = new ArrayList<Object>();
		String sql = "SELECT TOP %s,%s FID, FNAME, FLAPPNAMERULE, FEMAILNAMERULE, FPATH, FTYPE, FCREATORID, CREATETIME, SOURCETYPE, QING_VISIT, QING_EXPORT, QING_PRINT, QING_PUBLISH, QING_PUSH, QING_TOTAL, FSPACEID, FSPACETYPE,FSPACENAME FROM ( ";
		sql += generatePublishAccessCountSql(getPublishedAccessAnalysisAggPublishSql(), publishIds, startTime, endTime, spaceType, spaceName, personalSpaceIds, isSelect, params);
		sql += " UNION ALL " + generatePublishAccessCountSql(getPublishedEmailAccessAnalysisAggPublishSql(), emailPublishIds, startTime, endTime, spaceType, spaceName, personalSpaceIds, isSelect, params); 
		sql += " UNION ALL " + generatePublishAccessCountSql(getPublishedLappAccessAnalysisAggPublishSql(), lappPublishIds, startTime, endTime, spaceType, spaceName, personalSpaceIds, isSelect, params);
		sql += " ) QOR ORDER BY %s %s ";
		// Format runs after the fragments are joined, so the four %s at the start and end are the
		// only format slots. pageSize and offset fill TOP, and then field and direction order the
		// union by its column names.
		sql = String.format(sql, pageSize, offset, getSortField(field, "qing_visit"), getSortDirection(order));
		List<DataAccessModel> dataAccessModels = dbExecutor.query(sql, params.toArray(),
				new ResultHandler<List<DataAccessModel>>() {
			@Override
			public List<DataAccessModel> handle(ResultSet rs) throws SQLException {
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar
						.getStrategy(IIntegratedHelperStrategy.class);
				List<DataAccessModel> dataAccessModels = new ArrayList<DataAccessModel>(
						pageSize);
				while (rs.next()) {
					DataAccessModel dataAccessModel = new DataAccessModel();
					dataAccessModel.setId(rs.getString("FID"));
					dataAccessModel.setPubName(rs.getString("FNAME"));
					dataAccessModel.setPubPath(rs.getString("FPATH"));
					// FPATH here is either a real publish path or one of the two constants the
					// email and lapp branches emit. That constant selects where the display name
					// comes from.
					if ("emailTimedPush".equals(dataAccessModel.getPubPath())) {//邮件定时推送
						byte[] emailNameRuleBytes = rs.getBytes("FEMAILNAMERULE");
						if (null != emailNameRuleBytes) {
							dataAccessModel.setPubName(bytes2EmailNameRule(emailNameRuleBytes));
						}
					} else if ("lappTimedPush".equals(dataAccessModel.getPubPath())) {//lapp
						if(StringUtils.isNotEmpty(rs.getString("flappnamerule"))){
							dataAccessModel.setPubName(rs.getString("FNAME") + "-" + Messages.getMLS("systemDate", "系统日期", ProjectName.ABI_THEME));
						}
					}
					dataAccessModel.setPubType(rs.getString("FTYPE"));
					dataAccessModel.setCreatorId(rs.getString("FCREATORID"));
					long createtime = rs.getTimestamp("CREATETIME").getTime();
					dataAccessModel.setCreateTime(createtime);
					String createTimeFormat = IntegratedHelper.formatDateTime(new Date(createtime));
					dataAccessModel.setCreateTimeFormat(createTimeFormat);
					dataAccessModel.setSourceType(rs.getString("SOURCETYPE"));
					dataAccessModel.setVisit(rs.getInt("QING_VISIT"));
					dataAccessModel.setExport(rs.getInt("QING_EXPORT"));
					dataAccessModel.setPrint(rs.getInt("QING_PRINT"));
					dataAccessModel.setPublish(rs.getInt("QING_PUBLISH"));
					dataAccessModel.setPush(rs.getInt("QING_PUSH"));
					dataAccessModel.setTotal(rs.getInt("QING_TOTAL"));
					dataAccessModel.setSpaceId(rs.getString("FSPACEID"));
					dataAccessModel.setSpaceType(rs.getInt("FSPACETYPE"));
					dataAccessModel.setSpaceName(rs.getString("FSPACENAME"));

					String pubPathName = fixPublishPathNames(dataAccessModel.getId(), dataAccessModel.getPubType(), dataAccessModel.getPubPath());
					dataAccessModel.setPubPathName(pubPathName);
					dataAccessModels.add(dataAccessModel);
				}
				return dataAccessModels;
			}
		});
		// One batched lookup names the creators of personal-space rows on this page.
		fixCreatorName(dataAccessModels);
		return dataAccessModels;
	}
	
	/**
	 * Gives each record a creator label based on its space type. Preset spaces get the localized
	 * preset name, and personal spaces get the personal prefix plus the creator's name(username).
	 * Any other type gets the collaboration prefix plus the space name. Every creator id must
	 * parse as a Long, even for rows that do not use it.
	 */
	private void fixOperationRecordCreatorName(List<OperationRecordVo> recordVos)
			throws IntegratedRuntimeException {
		Set<Long> userIds = new HashSet<Long>(recordVos.size());
		for (OperationRecordVo recordVo : recordVos) {
			userIds.add(Long.valueOf(recordVo.getCreatorId()));
		}
		Map<String, Map<String, Object>> nameAndUserName = IntegratedHelper.getUserAndName(new ArrayList<Long>(userIds));
		String presetName = Messages.getMLS(userContext, "presetSpaceName", "预置空间", ProjectName.ABI_BIZ_COMMON);
		String personalName = Messages.getMLS(userContext, "personalPrefix", "个人：", ProjectName.ABI_BIZ_COMMON);
		String collaborationName = Messages.getMLS(userContext, "collaborationPrefix", "协作空间：", ProjectName.ABI_BIZ_COMMON);
		for (OperationRecordVo recordVo : recordVos) {
			// For example, a personal-space record gives '<personal prefix>Sales(sales01)', and a
			// collaboration record in space 'Team A' gives '<collaboration prefix>Team A'.
			if (recordVo.getSpaceType() == SpaceType.PRESET.getValue()) {
				recordVo.setCreatorName(presetName);
			} else if (recordVo.getSpaceType() == SpaceType.PERSONAL.getValue()) {
				Map<String, Object> nameAndUserNameMap = nameAndUserName.get(recordVo.getCreatorId());
				recordVo.setCreatorName(personalName + nameAndUserNameMap.get("name") + "(" + nameAndUserNameMap.get("username") + ")");
			} else{
				recordVo.setCreatorName(collaborationName + recordVo.getSpaceName());
			}
		}
	}
	
	/**
	 * Applies the same labelling rules to aggregated rows. For email and lapp rows the creator id
	 * is the config's FUSERID, as selected in those branches.
	 */
	private void fixCreatorName(List<DataAccessModel> dataAccessModels) 
			throws IntegratedRuntimeException{
		Set<Long> userIds = new HashSet<Long>(dataAccessModels.size());
		for (DataAccessModel dataAccessModel : dataAccessModels) {
			userIds.add(Long.valueOf(dataAccessModel.getCreatorId()));
		}
		Map<String, Map<String, Object>> nameAndUserName = IntegratedHelper.getUserAndName(new ArrayList<Long>(userIds));
		String presetName = Messages.getMLS(userContext, "presetSpaceName", "预置空间", ProjectName.ABI_BIZ_COMMON);
		String personalName = Messages.getMLS(userContext, "personalPrefix", "个人：", ProjectName.ABI_BIZ_COMMON);
		String collaborationName = Messages.getMLS(userContext, "collaborationPrefix", "协作空间：", ProjectName.ABI_BIZ_COMMON);
		for (DataAccessModel dataAccessModel : dataAccessModels) {
			if (dataAccessModel.getSpaceType() == SpaceType.PRESET.getValue()) {
				dataAccessModel.setCreatorName(presetName);
			} else if (dataAccessModel.getSpaceType() == SpaceType.PERSONAL.getValue()) {
				Map<String, Object> nameAndUserNameMap = nameAndUserName.get(dataAccessModel.getCreatorId());
				dataAccessModel.setCreatorName(personalName + nameAndUserNameMap.get("name") + "(" + nameAndUserNameMap.get("username") + ")");
			} else{
				dataAccessModel.setCreatorName(collaborationName + dataAccessModel.getSpaceName());
			}
		}
	}

	/**
	 * Has the same shape as the per-user count, but #1 filters by source publish ids, so the query
	 * counts the distinct users who acted on the given publishes.
	 */
	private static final String QUERY_NUMBEROFOPERATIONS_COUNT_BY_SINGLEPUBLISH_AGGUSER = 
			"SELECT COUNT(1) AS ACCESS_COUNT " + 
			" FROM " + 
			" ( SELECT R.FUSERID " + 
			"  FROM " + 
			" ( SELECT FSOURCEID, FUSERID " + 
			"    FROM T_ABI_OPERATION_RECORD " + 
			"    WHERE #1 (FOPERATIONTIME BETWEEN ? AND ?) AND FOPERATIONTYPE != '1' " + 
			"    AND FAPPTYPE = '0' AND FSOURCETYPE = '0' " + 
			"  ) R INNER JOIN " + 
			" ( SELECT FID " + 
			"    FROM T_ABI_PUBLISH " + 
			"     #2 " + 
			"  ) P ON R.FSOURCEID = P.FID " + 
			"  GROUP BY R.FUSERID " + 
			" ) R";

	/**
	 * Gives the total row count for getNumberOfOperationsBySinglePublishAggUser.
	 */
	public Integer getNumberOfOperationsCountBySinglePublishAggUser(List<String> publishIds, Date startTime, Date endTime)
			throws AbstractIntegratedException, SQLException{
		String sql = QUERY_NUMBEROFOPERATIONS_COUNT_BY_SINGLEPUBLISH_AGGUSER;
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(
				publishIds.size());
		// The publish id condition is always applied here, while the per-user variant drops its
		// condition for an empty list.
		sql = sql.replace("#1", inSqlConditionBuilder.build("FSOURCEID") + "AND");
		sql = sql.replace("#2", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(publishIds.size() + 2);
		params.addAll(publishIds);
		params.add(startTime);
		params.add(endTime);
		return dbExecutor.query(sql, params.toArray(),
				new ResultHandler<Integer>() {
					@Override
					public Integer handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							return rs.getInt("ACCESS_COUNT");
						}
						return 0;
					}
				});
	}

	// @formatter:off
	private static final String QUERY_NUMBEROFOPERATIONS_BY_SINGLEPUBLISH_AGGUSER = 
			"SELECT TOP %s,%s R.FUSERID, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT, COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT, COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT, COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH, COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH, COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL " + 
			"FROM " + 
			"( SELECT FSOURCEID, FUSERID, FOPERATIONTYPE " + 
			"   FROM T_ABI_OPERATION_RECORD " + 
			"   WHERE #1 (FOPERATIONTIME BETWEEN ? AND ?) AND FOPERATIONTYPE != '1' " + 
			"   AND FAPPTYPE = '0' AND FSOURCETYPE = '0' " + 
			" ) R INNER JOIN " + 
			" ( SELECT FID " + 
			"   FROM T_ABI_PUBLISH " + 
			"    #2 " + 
			" ) P ON R.FSOURCEID = P.FID " + 
			" GROUP BY R.FUSERID ORDER BY %s %s";
	// @formatter:on
	
	public List<UserAccessModel> getNumberOfOperationsBySinglePublishAggUser(List<String> publishIds,
			Date startTime, Date endTime, String field, String order, final Integer offset, final Integer pageSize)
			throws AbstractIntegratedException, SQLException {
		String sql = QUERY_NUMBEROFOPERATIONS_BY_SINGLEPUBLISH_AGGUSER;
		// pageSize fills the first TOP slot and offset the second. The rows are grouped by user
		// and sorted by a whitelisted count column, with 'qing_visit' as the default.
		sql = String.format(sql, pageSize, offset, getSortField(field, "qing_visit"), getSortDirection(order));
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
		sql = sql.replace("#1", inSqlConditionBuilder.build("FSOURCEID") + "AND");
		sql = sql.replace("#2", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(3);
		params.addAll(publishIds);
		params.add(startTime);
		params.add(endTime);
		
		List<UserAccessModel> userAccessModels = dbExecutor.query(sql, params.toArray(),
				new ResultHandler<List<UserAccessModel>>() {
			@Override
			public List<UserAccessModel> handle(ResultSet rs) throws SQLException {
				List<UserAccessModel> userAccessModels = new ArrayList<UserAccessModel>(pageSize);
				while (rs.next()) {
					UserAccessModel userAccessModel = new UserAccessModel();
					userAccessModel.setUserId(rs.getString("FUSERID"));
					userAccessModel.setVisit(rs.getInt("QING_VISIT"));
					userAccessModel.setExport(rs.getInt("QING_EXPORT"));
					userAccessModel.setPrint(rs.getInt("QING_PRINT"));
					userAccessModel.setPublish(rs.getInt("QING_PUBLISH"));
					userAccessModel.setPush(rs.getInt("QING_PUSH"));
					userAccessModel.setTotal(rs.getInt("QING_TOTAL"));
					userAccessModels.add(userAccessModel);
				}
				return userAccessModels;
			}
		});
		
		// As in the per-user listing, each distinct user is looked up once and labelled
		// name(username).
		Set<Long> fixUserIds = new HashSet<Long>(userAccessModels.size());
		for (UserAccessModel userAccessModel : userAccessModels) {
			fixUserIds.add(Long.parseLong(userAccessModel.getUserId()));
		}
		Map<String, Map<String, Object>> nameAndUserName = IntegratedHelper.getUserAndName(new ArrayList<Long>(fixUserIds));
		for (UserAccessModel userAccessModel : userAccessModels) {
			Map<String, Object> nameAndUserNameMap = nameAndUserName.get(userAccessModel
					.getUserId());
			userAccessModel.setUserName(nameAndUserNameMap.get("name") + "("
					+ nameAndUserNameMap.get("username") + ")");
		}
		return userAccessModels;
	}

	/**
	 * Counts records on the given publishes within the range, optionally limited to one operation
	 * type. #1, #2 and #3 take the publish, type and owner conditions in that order.
	 */
	public Integer getOperationRecordCountBySinglePublishAndOperationType(List<String> publishIds,
			String operationType, Date startTime, Date endTime) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT COUNT(1) AS ACCESS_COUNT" + 
				" FROM " + 
				" ( SELECT FSOURCEID " + 
				"   FROM T_ABI_OPERATION_RECORD " + 
				"   WHERE #1 #2 (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' " + 
				"   AND FSOURCETYPE = '0' " + 
				" ) R INNER JOIN " + 
				" ( SELECT FID " + 
				"   FROM T_ABI_PUBLISH " + 
				"   #3 " + 
				" ) P ON R.FSOURCEID = P.FID ";
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
		sql = sql.replace("#1", inSqlConditionBuilder.build("FSOURCEID") + "AND");
		sql = addOperationTypeFilter(sql, "#2", operationType);
		sql = sql.replace("#3", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(3);
		params.addAll(publishIds);
		params.add(startTime);
		params.add(endTime);
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if(rs.next()){
					return rs.getInt("ACCESS_COUNT");
				}
				return 0;
			}

		});
	}

	/**
	 * Pages individual records on the given publishes and includes the acting user. The page is
	 * sorted by a whitelisted field, with operationTime as the default.
	 */
	public List<OperationRecordVo> getOperationRecordBySinglePublishAndOperationType(List<String> publishIds,
			String operationType, Date startTime, Date endTime, String field, String order, final Integer offset, final Integer pageSize)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT TOP %s,%s R.FSOURCEID, R.FOPERATIONTIME AS OPERATIONTIME, R.FOPERATIONTYPE, R.FUSERID " + 
				"FROM " + 
				" ( SELECT FSOURCEID, FOPERATIONTIME, FOPERATIONTYPE, FUSERID " + 
				"   FROM T_ABI_OPERATION_RECORD " + 
				"   WHERE #1 #2 (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' " + 
				"   AND FSOURCETYPE = '0' " + 
				" ) R INNER JOIN " + 
				" ( SELECT FID " + 
				"   FROM T_ABI_PUBLISH " + 
				"   #3 " + 
				" ) P ON R.FSOURCEID = P.FID ORDER BY %s %s";
		sql = String.format(sql, pageSize, offset, getSortField(field, "operationTime"), getSortDirection(order));
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
		sql = sql.replace("#1", inSqlConditionBuilder.build("FSOURCEID") + "AND");
		sql = addOperationTypeFilter(sql, "#2", operationType);
		sql = sql.replace("#3", addPresetAuthFilter("WHERE FOWNERID"));
		List<Object> params = new ArrayList<Object>(3);
		params.addAll(publishIds);
		params.add(startTime);
		params.add(endTime);
		List<OperationRecordVo> operationRecordVos = dbExecutor.query(sql, params.toArray(), new ResultHandler<List<OperationRecordVo>>() {

			@Override
			public List<OperationRecordVo> handle(ResultSet rs) throws SQLException {
				com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy IntegratedHelper = 
						CustomStrategyRegistrar.getStrategy(com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy.class);
				List<OperationRecordVo> operationRecordVos = new ArrayList<OperationRecordVo>(pageSize);
				while(rs.next()){
					OperationRecordVo operationRecordVo = new OperationRecordVo();
					operationRecordVo.setSourceId(rs.getString("FSOURCEID"));
					long operationtime = rs.getTimestamp("OPERATIONTIME").getTime();
					operationRecordVo.setOperationTime(operationtime);
					String operationTimeFormat = IntegratedHelper.formatDateTime(new Date(operationtime));
					operationRecordVo.setOperationTimeFormat(operationTimeFormat);
					operationRecordVo.setOperationType(rs.getString("FOPERATIONTYPE"));
					operationRecordVo.setUserId(rs.getString("FUSERID"));
					operationRecordVos.add(operationRecordVo);
				}
				return operationRecordVos;
			}
			
		});
		// User ids are parsed and deduplicated so display names come from one batched lookup. Each
		// record then gets name(username).
		Set<Long> fixUserIds = new HashSet<Long>(operationRecordVos.size());
		for (OperationRecordVo operationRecordVo : operationRecordVos) {
			fixUserIds.add(Long.parseLong(operationRecordVo.getUserId()));
		}
		Map<String, Map<String, Object>> nameAndUserName  = IntegratedHelper.getUserAndName(new ArrayList<Long>(fixUserIds));
		for (OperationRecordVo operationRecordVo : operationRecordVos) {
			Map<String, Object> nameAndUserNameMap = nameAndUserName.get(operationRecordVo.getUserId());
			operationRecordVo.setUserName(nameAndUserNameMap.get("name") + "(" + nameAndUserNameMap.get("username") + ")");
		}
		return operationRecordVos;
	}

	/**
	 * Counts one user's records on the given publishes. It reads T_ABI_OPERATION_RECORD alone,
	 * with no publish join, so no preset-owner filter applies.
	 */
	public Integer getOperationRecordCountByUserAndPublish(List<String> publishIds,
			String userId, String operationType, Date startTime, Date endTime) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT COUNT(1) AS ACCESS_COUNT FROM T_ABI_OPERATION_RECORD " + 
				" WHERE #1 #2 FUSERID = ? AND (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' AND FSOURCETYPE = '0' ";
		// Bound order follows the WHERE clause: publish ids, then user id, then the two dates.
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
		sql = sql.replace("#1", inSqlConditionBuilder.build("FSOURCEID") + "AND");
		sql = addOperationTypeFilter(sql, "#2", operationType);
		List<Object> params = new ArrayList<Object>(4);
		params.addAll(publishIds);
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if(rs.next()){
					return rs.getInt("ACCESS_COUNT");
				}
				return 0;
			}

		});
	}

	/**
	 * Pages the records counted by getOperationRecordCountByUserAndPublish and returns only the
	 * time and type of each.
	 */
	public List<OperationRecordVo> getOperationRecordByUserAndPublish(List<String> publishIds,
			String userId, String operationType, Date startTime, Date endTime, String field, String order, final Integer offset, final Integer pageSize)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT TOP %s,%s R.FOPERATIONTIME AS OPERATIONTIME, R.FOPERATIONTYPE FROM T_ABI_OPERATION_RECORD R " + 
				" WHERE #1 #2 R.FUSERID = ? AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' AND FSOURCETYPE = '0' ORDER BY %s %s";
		sql = String.format(sql, pageSize, offset, getSortField(field, "operationTime"), getSortDirection(order));
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
		sql = sql.replace("#1", inSqlConditionBuilder.build("FSOURCEID") + "AND");
		sql = addOperationTypeFilter(sql, "#2", operationType);
		List<Object> params = new ArrayList<Object>(4);
		params.addAll(publishIds);
		params.add(userId);
		params.add(startTime);
		params.add(endTime);
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<OperationRecordVo>>() {

			@Override
			public List<OperationRecordVo> handle(ResultSet rs) throws SQLException {
				com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy IntegratedHelper = 
						CustomStrategyRegistrar.getStrategy(com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy.class);
				List<OperationRecordVo> operationRecordVos = new ArrayList<OperationRecordVo>(pageSize);
				while(rs.next()){
					OperationRecordVo operationRecordVo = new OperationRecordVo();
					long operationtime = rs.getTimestamp("OPERATIONTIME").getTime();
					operationRecordVo.setOperationTime(operationtime);
					String operationTimeFormat = IntegratedHelper.formatDateTime(new Date(operationtime));
					operationRecordVo.setOperationTimeFormat(operationTimeFormat);
					operationRecordVo.setOperationType(rs.getString("FOPERATIONTYPE"));
					operationRecordVos.add(operationRecordVo);
				}
				return operationRecordVos;
			}
		});
	}

	/**
	 * An empty operationType yields "FOPERATIONTYPE != '1' AND", matching every type except 1. A
	 * value of '3' yields "FOPERATIONTYPE = '3' AND". The value is parsed to an int first, so '03'
	 * also becomes '3'.
	 */
	private String addOperationTypeFilter(String sql, String replaceChar, String operationType){
		//operationType 为空时，查询 FOPERATIONTYPE != 1 的全部记录；否则按指定类型查询
		int operationTypeInt = 1;
		if(StringUtils.isNotEmpty(operationType)){
			try{
				operationTypeInt = Integer.parseInt(operationType);
			}catch(NumberFormatException e){}
		}
		if(StringUtils.isEmpty(operationType)){
			return sql.replace(replaceChar, " FOPERATIONTYPE != '"+operationTypeInt+"' AND");
		}else{
			return sql.replace(replaceChar, " FOPERATIONTYPE = '"+operationTypeInt+"' AND");
		}
	}

	/**
	 * Returns an empty string for admins. Otherwise it returns insertChar followed by " !=
	 * '<preset user id>'". "WHERE FOWNERID" gives a complete clause, and "FOWNERID" gives a
	 * condition the caller chains with AND.
	 */
	private String addPresetAuthFilter(String insertChar) throws IntegratedRuntimeException {
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		if(isCurrentUserInQingAdminRole){
			return "";
		}
		String presetUserId = IntegratedHelper.getPresetUserId();
		return insertChar + " != '" + presetUserId + "'";
	}
	
	/**
	 * Type 6 gets the localized email push configuration label, and type 2 with a path other than
	 * 'lightapp' gets the mobile push label. Other types with a non-blank path ask the domain for
	 * that type to load the path name, and anything left returns null. Domain failures are
	 * rethrown as SQLException because this runs inside ResultHandler.handle.
	 */
	private String fixPublishPathNames(String publishId, String pubType, String pubPath) throws SQLException {
		if (6 == Integer.parseInt(pubType)) {
			return Messages.getMLS("emailPushConfiguration", "邮件定时推送配置", ProjectName.ABI_THEME);
		} else if (2 == Integer.parseInt(pubType) && !pubPath.equals("lightapp")) {
			return Messages.getMLS("lappPushConfiguration", "移动端定时推送配置", ProjectName.ABI_THEME);
		} else {
			if (StringUtils.isNotBlank(pubPath)) {
				AbstractPublishTargetDomain publishTargetDomain = getPublishTargetDomain(Integer.valueOf(pubType));
				if (publishTargetDomain != null) {
					try {
						return publishTargetDomain.loadPathNameByPath(pubPath, publishId); 
					} catch (AbstractIntegratedException e) {
						throw new SQLException(e);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates the domain for a type on first request through PublishTargetDomainFactory and caches
	 * it per instance. Later rows of the same type reuse it.
	 */
	public AbstractPublishTargetDomain getPublishTargetDomain(Integer type) {
		if (publishTargetDomainMap == null) {
			publishTargetDomainMap = new HashMap<Integer, AbstractPublishTargetDomain>(8);
		}
		AbstractPublishTargetDomain publishTargetDomain = publishTargetDomainMap.get(type);
		if (publishTargetDomain == null) {
			publishTargetDomain = PublishTargetDomainFactory.createPublishTargetDomain(userContext, null, dbExecutor, null, type);
			publishTargetDomainMap.put(type, publishTargetDomain);
		}
		return publishTargetDomain;
	}
	
	/**
	 * Returns the publish ids recorded in email send logs for the given configs, or null when the
	 * list is null or empty. Callers must handle that null. A config with several log rows
	 * contributes several ids.
	 */
	public List<String> getEmailTimedLogPublishId(List<String> emailConfigIds) throws AbstractIntegratedException, SQLException {
		if (emailConfigIds != null && emailConfigIds.size() > 0) {
			// The WHERE conditions on EL columns drop configs that have no log row, even though
			// the join is a LEFT JOIN.
			String sql = "SELECT EL.FPUBLISHID FROM T_ABI_PUB_EMAIL_CONF EC LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON EL.FCONFIGID = EC.FID WHERE #1 EL.FPUBLISHID IS NOT NULL AND EL.FPUBLISHID != ' '" ;
			InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(emailConfigIds.size());
			sql = sql.replace("#1", inSqlConditionBuilder.build("EC.FID") + "AND");
			return dbExecutor.query(sql, emailConfigIds.toArray(), new ResultHandler<List<String>>() {

				@Override
				public List<String> handle(ResultSet rs) throws SQLException {
					List<String> publishIds = new ArrayList<String>(10);
					while(rs.next()){
						publishIds.add(rs.getString("FPUBLISHID"));
					}
					return publishIds;
				}
			});
		}
		return null;
	}
	
	/**
	 * Returns the publish ids from push records of the given push configs, following the same
	 * rules as the email variant, including null for a null or empty list.
	 */
	public List<String> getLappTimedLogPublishId(List<String> lappConfigIds) throws AbstractIntegratedException, SQLException {
		if (lappConfigIds != null && lappConfigIds.size() > 0) {
			String sql = "SELECT PR.FPUBLISHID FROM T_ABI_PUSH_CONFIG_INFO PC LEFT JOIN T_ABI_PUSH_RECORD PR ON PC.FID = PR.FCONFIGID " + 
					"WHERE #1 PR.FPUBLISHID IS NOT NULL AND PR.FPUBLISHID != ' '" ;
			InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(lappConfigIds.size());
			sql = sql.replace("#1", inSqlConditionBuilder.build("PC.FID") + "AND");
			return dbExecutor.query(sql, lappConfigIds.toArray(), new ResultHandler<List<String>>() {

				@Override
				public List<String> handle(ResultSet rs) throws SQLException {
					List<String> publishIds = new ArrayList<String>(10);
					while(rs.next()){
						publishIds.add(rs.getString("FPUBLISHID"));
					}
					return publishIds;
				}
			});
		}
		return null;
	}
	
	/**
	 * Turns stored name rule bytes into a display name. The bytes are parsed as XML into an
	 * EmailNameRule only when they are non-empty; otherwise a default rule is used. IO and XML
	 * errors are rethrown as SQLException so the method can run inside a ResultHandler.
	 */
	private String bytes2EmailNameRule(byte[] nameRuleBytes) throws SQLException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		EmailNameRule nameRule = new EmailNameRule();
		try {
			outputStream.write(nameRuleBytes);
			if (outputStream.size() > 0) {
				IXmlElement NameRuleElement = XmlUtil
						.loadRootElement(new ByteArrayInputStream(outputStream
								.toByteArray()));
				nameRule.fromXml(NameRuleElement);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (XmlParsingException e) {
			throw new SQLException(e);
		}
		// A fixed rule shows its name unchanged. Any other type appends the localized system date
		// label, giving '<rule name>-<system date label>'.
		if (nameRule.getType() == NameRuleType.fixed) {
			return nameRule.getName();
		}
		return nameRule.getName() + "-" + Messages.getMLS("systemDate", "系统日期", ProjectName.ABI_THEME);
	}
	
	//@formatter:off
	private static final String QUERY_NUMBEROFOPERATIONS_COUNT_BY_AGGPUBLISH =  
			"SELECT COUNT(1) AS ACCESS_COUNT FROM ( " + 
			" SELECT P.FID " + 
			" FROM " + 
			" ( SELECT R.FSOURCEID " + 
			"   FROM T_ABI_OPERATION_RECORD R " + 
			"   WHERE #P (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' " + 
			"   AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
			"  ) R INNER JOIN " + 
			" ( SELECT P.FID " + 
			"   FROM T_ABI_PUBLISH P " + 
			"   WHERE #2 P.FTYPE != '6' AND (P.FTYPE != '2' " + 
			"    OR (P.FTYPE = '2' AND P.FPATH = 'lightapp')) " + 
			"  ) P ON P.FID = R.FSOURCEID " + 
			"  GROUP BY P.FID UNION ALL " + 
			" SELECT EC.FID " + 
			" FROM " + 
			" ( SELECT EL.FCONFIGID " + 
			"   FROM " + 
			"    ( SELECT P.FID " + 
			"      FROM " + 
			"       ( SELECT R.FSOURCEID " + 
			"         FROM T_ABI_OPERATION_RECORD R " + 
			"         WHERE #E (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' " + 
			"         AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
			"       ) R INNER JOIN " + 
			"       ( SELECT P.FID " + 
			"         FROM T_ABI_PUBLISH P " + 
			"         WHERE #2 P.FTYPE = '6' " + 
			"       ) P ON P.FID = R.FSOURCEID " + 
			"      GROUP BY P.FID " + 
			"    ) ET LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON ET.FID = EL.FPUBLISHID " + 
			"     GROUP BY EL.FCONFIGID " + 
			" ) OET LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON OET.FCONFIGID = EC.FID WHERE EC.FID IS NOT NULL UNION ALL " + 
			" SELECT LC.FID " + 
			" FROM " + 
			" ( SELECT LR.FCONFIGID " + 
			"   FROM " + 
			"    ( SELECT P.FID " + 
			"      FROM " + 
			"       ( SELECT R.FSOURCEID " + 
			"         FROM T_ABI_OPERATION_RECORD R " + 
			"         WHERE #L (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' " + 
			"         AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
			"       ) R INNER JOIN " + 
			"       ( SELECT P.FID " + 
			"         FROM T_ABI_PUBLISH P " + 
			"         WHERE #2 P.FTYPE = '2' AND P.FPATH != 'lightapp' " + 
			"       ) P ON P.FID = R.FSOURCEID " + 
			"      GROUP BY P.FID " + 
			"    ) LT LEFT JOIN T_ABI_PUSH_RECORD LR ON LT.FID = LR.FPUBLISHID " + 
			"     GROUP BY LR.FCONFIGID " + 
			" ) OLT LEFT JOIN T_ABI_PUSH_CONFIG_INFO LC ON OLT.FCONFIGID = LC.FID WHERE LC.FID IS NOT NULL ) QOR ";

	/**
	 * Returns the three-branch count template that the single-user method fills. Its markers are
	 * #P, #E and #L for the user conditions and #2 for the owner condition.
	 */
	private String getAccessAnalysisAggPublishCountSql(){
		return QUERY_NUMBEROFOPERATIONS_COUNT_BY_AGGPUBLISH;
	}
	
	/**
	 * Single-user list template with three branches. #P, #E and #L take the user conditions and #2
	 * the owner condition. The four %s are filled by format before those markers are replaced. The
	 * email and lapp branches sum per-publish counts into one row per config and space. TO_CHAR
	 * and the NULL columns make the text columns of the three UNION ALL branches line up.
	 */
	private static final String QUERY_NUMBEROFOPERATIONS_BY_AGGPUBLISH = 
			"SELECT TOP %s,%s FID, FNAME, FLAPPNAMERULE, FEMAILNAMERULE, FPATH, FTYPE, FCREATORID, CREATETIME, SOURCETYPE, FSPACEID, FSPACETYPE, FSPACENAME, QING_VISIT, QING_EXPORT, QING_PRINT, QING_PUBLISH, QING_PUSH, QING_TOTAL  " + 
			" FROM ( " +
			" SELECT P.FID, TO_CHAR(P.FNAME) FNAME, TO_CHAR(NULL) FLAPPNAMERULE, NULL FEMAILNAMERULE, TO_CHAR(P.FPATH) FPATH,  "  + 
			" TO_CHAR(P.FTYPE) FTYPE, P.FCREATORID, P.FCREATETIME AS CREATETIME, P.FSOURCE AS SOURCETYPE, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT,  "  + 
			" COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT,  "  + 
			" COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT,  "  + 
			" COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH,  "  + 
			" COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH,  "  + 
			" COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL  "  + 
			" FROM   " +
			" ( SELECT R.FSOURCEID, R.FOPERATIONTYPE   "  + 
			"   FROM T_ABI_OPERATION_RECORD R   "  + 
			"   WHERE #P (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1'  "  + 
			"   AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' "  + 
			"  ) R INNER JOIN  (  "  + 
			" SELECT P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSOURCE, P.FSPACEID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME  "  + 
			"    FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID  "  + 
			"   WHERE #2 P.FTYPE != '6' AND (P.FTYPE != '2'  "  + 
			"   OR (P.FTYPE = '2' AND P.FPATH = 'lightapp')) "  + 
			"  ) P ON P.FID = R.FSOURCEID "  + 
			"  GROUP BY P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSOURCE, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME UNION ALL  "  + 
			" SELECT EC.FID, TO_CHAR(NULL) FNAME, TO_CHAR(NULL) FLAPPNAMERULE, EC.FNAMERULE AS FEMAILNAMERULE, 'emailTimedPush' AS FPATH,  "  + 
			" '6' AS FTYPE, EC.FUSERID AS FCREATORID, EC.FCREATETIME AS CREATETIME, EC.FPUBLISHSOURCETYPE AS SOURCETYPE, OET.FSPACEID, FSPACETYPE, FSPACENAME,  "  + 
			" QING_VISIT, QING_EXPORT, QING_PRINT, QING_PUBLISH, QING_PUSH, QING_TOTAL  "  + 
			" FROM   " +
			" ( SELECT EL.FCONFIGID, ET.FSPACEID, ET.FSPACETYPE, ET.FSPACENAME, SUM(QING_VISIT) AS QING_VISIT, SUM(QING_EXPORT) AS QING_EXPORT, SUM(QING_PRINT) AS QING_PRINT,  "  + 
			"      SUM(QING_PUBLISH) AS QING_PUBLISH, SUM(QING_PUSH) AS QING_PUSH, SUM(QING_TOTAL) AS QING_TOTAL "  + 
			"     FROM   " +
			"      ( SELECT P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL "  + 
			"        FROM   " +
			"        ( SELECT R.FSOURCEID, R.FOPERATIONTYPE  "  + 
			"          FROM T_ABI_OPERATION_RECORD R "  + 
			"          WHERE #E (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' "  + 
			"          AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' " + 
			"        ) R INNER JOIN  (  " +
			"       SELECT P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSPACEID, C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME  "  + 
			"           FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID  "  + 
			"          WHERE #2 P.FTYPE = '6' "  + 
			"        ) P ON P.FID = R.FSOURCEID "  + 
			"        GROUP BY P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME "  + 
			"       ) ET LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON ET.FID = EL.FPUBLISHID "  + 
			"       GROUP BY EL.FCONFIGID, ET.FSPACEID, ET.FSPACETYPE, ET.FSPACENAME "  + 
			"   ) OET LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON OET.FCONFIGID = EC.FID WHERE EC.FID IS NOT NULL UNION ALL  "  + 
			" SELECT LC.FID, TO_CHAR(LC.FNAME) FNAME, TO_CHAR(LC.FNAMERULE) AS FLAPPNAMERULE, NULL FEMAILNAMERULE, 'lappTimedPush' AS FPATH, '2' AS FTYPE,  "  + 
			" LC.FUSERID AS FCREATORID, LC.FCREATETIME AS CREATETIME, LC.FSOURCETYPE AS SOURCETYPE, OLT.FSPACEID, OLT.FSPACETYPE, OLT.FSPACENAME,  "  + 
			" QING_VISIT, QING_EXPORT, QING_PRINT, QING_PUBLISH, QING_PUSH, QING_TOTAL "  + 
			" FROM   " +
			" ( SELECT LR.FCONFIGID, LT.FSPACEID, LT.FSPACETYPE, LT.FSPACENAME, SUM(QING_VISIT) AS QING_VISIT, SUM(QING_EXPORT) AS QING_EXPORT, SUM(QING_PRINT) AS QING_PRINT,  "  + 
			"      SUM(QING_PUBLISH) AS QING_PUBLISH, SUM(QING_PUSH) AS QING_PUSH, SUM(QING_TOTAL) AS QING_TOTAL  "  + 
			"     FROM   " +
			"      ( SELECT P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH,  "  + 
			"       COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL  "  + 
			"        FROM   " +
			"        ( SELECT R.FSOURCEID, R.FOPERATIONTYPE     "  + 
			"          FROM T_ABI_OPERATION_RECORD R  "  + 
			"          WHERE #L (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' "  + 
			"          AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' "  + 
			"        ) R INNER JOIN  (  "  + 
			"        SELECT P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSPACEID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME  "  + 
			"          FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID "  +  
			"         WHERE #2 P.FTYPE = '2' AND P.FPATH != 'lightapp'  "  + 
			"       ) P ON P.FID = R.FSOURCEID "  + 
			"       GROUP BY P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME     "  + 
			"     ) LT LEFT JOIN T_ABI_PUSH_RECORD LR ON LT.FID = LR.FPUBLISHID  "  + 
			"     GROUP BY LR.FCONFIGID, LT.FSPACEID, LT.FSPACETYPE, LT.FSPACENAME   ) OLT LEFT JOIN T_ABI_PUSH_CONFIG_INFO LC ON OLT.FCONFIGID = LC.FID WHERE LC.FID IS NOT NULL  ) QOR order by %s %s ";

	/**
	 * Returns the single-user list template. The caller formats it and replaces its markers.
	 */
	private String getAccessAnalysisAggPublishSql(){
		return QUERY_NUMBEROFOPERATIONS_BY_AGGPUBLISH;
	}
	
	/**
	 * Ordinary-publish branch for the all-publish list. It has one row per publish with per-type
	 * counts and space details. #1 and #2 are filled by generatePublishAccessCountSql, and 'WHERE
	 * 1 = 1' lets either condition start with AND.
	 */
	private String getPublishedAccessAnalysisAggPublishSql() {
		String sql = " SELECT P.FID, TO_CHAR(P.FNAME) FNAME, TO_CHAR(NULL) FLAPPNAMERULE, NULL FEMAILNAMERULE, TO_CHAR(P.FPATH) FPATH, "
				+ " TO_CHAR(P.FTYPE) FTYPE, P.FCREATORID, P.FCREATETIME AS CREATETIME, P.FSOURCE AS SOURCETYPE, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME, "
				+ " COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT, "
				+ " COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT, "
				+ " COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT, "
				+ " COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH, "
				+ " COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH, "
				+ " COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL "
				+ " FROM  "
				+ " ( SELECT R.FSOURCEID, R.FOPERATIONTYPE  "
				+ "  FROM T_ABI_OPERATION_RECORD R  "
				+ "  WHERE 1 = 1 #1 AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1'  "
				+ "  AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0' "
				+ " ) R INNER JOIN  "
				+ " ( SELECT P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSOURCE, P.FSPACEID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME  "
				+ "  FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID  "
				+ "  WHERE 1 = 1 #2 AND P.FTYPE != '6' AND (P.FTYPE != '2'  "
				+ "  OR (P.FTYPE = '2' AND P.FPATH = 'lightapp')) "
				+ " ) P ON P.FID = R.FSOURCEID  "
				+ " GROUP BY P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSOURCE, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME ";
		return sql;
	}
	
	/**
	 * Email branch for the all-publish list. Per-publish counts are summed per config and space
	 * through the send log. The row shows the config's name rule, its creator and a constant
	 * 'emailTimedPush' path with type '6'.
	 */
	private String getPublishedEmailAccessAnalysisAggPublishSql() {
		String sql = " SELECT EC.FID, TO_CHAR(NULL) FNAME, TO_CHAR(NULL) FLAPPNAMERULE, EC.FNAMERULE AS FEMAILNAMERULE, 'emailTimedPush' AS FPATH,  "
				+ " '6' AS FTYPE, EC.FUSERID AS FCREATORID, EC.FCREATETIME AS CREATETIME, EC.FPUBLISHSOURCETYPE AS SOURCETYPE, OET.FSPACEID, FSPACETYPE, FSPACENAME,  "
				+ " QING_VISIT, QING_EXPORT, QING_PRINT, QING_PUBLISH, QING_PUSH, QING_TOTAL "
				+ " FROM  "
				+ " ( SELECT EL.FCONFIGID, ET.FSPACEID, ET.FSPACETYPE, ET.FSPACENAME, SUM(QING_VISIT) AS QING_VISIT, SUM(QING_EXPORT) AS QING_EXPORT, SUM(QING_PRINT) AS QING_PRINT,  "
				+ "    SUM(QING_PUBLISH) AS QING_PUBLISH, SUM(QING_PUSH) AS QING_PUSH, SUM(QING_TOTAL) AS QING_TOTAL "
				+ "  FROM  "
				+ "   ( SELECT P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL  "
				+ "   FROM  "
				+ "    ( SELECT R.FSOURCEID, R.FOPERATIONTYPE "
				+ "      FROM T_ABI_OPERATION_RECORD R "
				+ "      WHERE 1 = 1 #1 AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1'  "
				+ "      AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0'  "
				+ "    ) R INNER JOIN  ( "
				+ "   SELECT P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSPACEID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME  "
				+ "      FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID   "
				+ "     WHERE 1 = 1 #2 AND P.FTYPE = '6'  "
				+ "   ) P ON P.FID = R.FSOURCEID  "
				+ "   GROUP BY P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME  "
				+ "  ) ET LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON ET.FID = EL.FPUBLISHID "
				+ "  GROUP BY EL.FCONFIGID, ET.FSPACEID, ET.FSPACETYPE, ET.FSPACENAME "
				+ " ) OET LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON OET.FCONFIGID = EC.FID WHERE EC.FID IS NOT NULL ";
		return sql;
	}
	
	/**
	 * Lapp branch for the all-publish list. Per-publish counts are summed per push config and
	 * space through push records. The row shows the config's name and name rule with a constant
	 * 'lappTimedPush' path and type '2'.
	 */
	private String getPublishedLappAccessAnalysisAggPublishSql() {
		String sql = " SELECT LC.FID, TO_CHAR(LC.FNAME) FNAME, TO_CHAR(LC.FNAMERULE) AS FLAPPNAMERULE, NULL FEMAILNAMERULE, 'lappTimedPush' AS FPATH, '2' AS FTYPE,  "
				+ " LC.FUSERID AS FCREATORID, LC.FCREATETIME AS CREATETIME, LC.FSOURCETYPE AS SOURCETYPE, OLT.FSPACEID, OLT.FSPACETYPE, OLT.FSPACENAME, "
				+ " QING_VISIT, QING_EXPORT, QING_PRINT, QING_PUBLISH, QING_PUSH, QING_TOTAL "
				+ " FROM  "
				+ " ( SELECT LR.FCONFIGID, LT.FSPACEID, LT.FSPACETYPE, LT.FSPACENAME, SUM(QING_VISIT) AS QING_VISIT, SUM(QING_EXPORT) AS QING_EXPORT, SUM(QING_PRINT) AS QING_PRINT,  "
				+ "    SUM(QING_PUBLISH) AS QING_PUBLISH, SUM(QING_PUSH) AS QING_PUSH, SUM(QING_TOTAL) AS QING_TOTAL  "
				+ "  FROM  "
				+ "   ( SELECT P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME, COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH,  "
				+ "     COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL  "
				+ "   FROM  "
				+ "    ( SELECT R.FSOURCEID, R.FOPERATIONTYPE   "
				+ "      FROM T_ABI_OPERATION_RECORD R  "
				+ "      WHERE 1 = 1 #1 AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND R.FOPERATIONTYPE != '1' "
				+ "      AND R.FAPPTYPE = '0' AND R.FSOURCETYPE = '0'  "
				+ "    ) R INNER JOIN  (  "
				+ "   SELECT P.FID, P.FNAME, P.FPATH, P.FTYPE, P.FCREATORID, P.FCREATETIME, P.FSPACEID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME  "
				+ "      FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON P.FSPACEID = C_SPACE.FID  "
				+ "     WHERE 1 = 1 #2 AND P.FTYPE = '2' AND P.FPATH != 'lightapp' "
				+ "   ) P ON P.FID = R.FSOURCEID  "
				+ "   GROUP BY P.FID, P.FSPACEID, P.FSPACETYPE, P.FSPACENAME  "
				+ " ) LT LEFT JOIN T_ABI_PUSH_RECORD LR ON LT.FID = LR.FPUBLISHID "
				+ "  GROUP BY LR.FCONFIGID, LT.FSPACEID, LT.FSPACETYPE, LT.FSPACENAME "
				+ "  ) OLT LEFT JOIN T_ABI_PUSH_CONFIG_INFO LC ON OLT.FCONFIGID = LC.FID WHERE LC.FID IS NOT NULL ";
		return sql;
	}

}
