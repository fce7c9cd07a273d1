/*
 * Reads and writes share-card data: card info rows keyed by a publish id, the publish groups
 * (directories) that hold publish rows, and the permission lookups that decide which publish rows
 * of other users the current user may see. Every statement runs through the one IDBExecutor given
 * to the constructor, with execute for writes and query plus an anonymous ResultHandler that maps
 * the ResultSet into CardVO, CardGroupVO or CardGroupPO objects. Queries with variable-length IN
 * lists build their placeholder text and their parameter list side by side, so the order in which
 * values are appended must follow the order of placeholders in the SQL. Several permission queries
 * first call loadPublishIdFromPermLabel, which calls loadAvailablePermLabelId, and add an extra OR
 * or UNION branch only when that yields ids. Preset rows are recognised by comparing an owner,
 * creator, modifier, user or space column with IntegratedHelper.getPresetUserId().
 */
package com.dornemex.abi.publish.target.card.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.publish.target.card.model.CardGroupVO;
import com.dornemex.abi.publish.target.card.model.CardPO;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.sqlcondition.InSqlConditionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each method builds its SQL text and parameter array locally and keeps nothing between calls; the
 * only field is the executor.
 */
public class PublishCardDao {
	/**
	 * Executor that runs every INSERT, UPDATE, DELETE and SELECT in this class; assigned once in
	 * the constructor.
	 */
	private IDBExecutor dbExecutor;

	/**
	 * Only the executor is retained; the methods below read everything else from their arguments
	 * or from IntegratedHelper.
	 */
	public PublishCardDao(UserContext userContext, IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	
	/**
	 * 保存分享卡片
	 */
	public void saveCardPublishInfo(CardPO po) throws SQLException, AbstractIntegratedException {
		// Each call inserts a new row whose FID is a fresh random UUID; the card's id goes into
		// FPUBLISHID, so calling this twice for the same card leaves two card info rows for one
		// publish id.
		String sql = "INSERT INTO T_ABI_PUBLISH_CARDINFO (FID, FPUBLISHID, FIMAGEPATH, FCARDDESC) VALUES (?,?,?,?)";
		Object[] params = new Object[4];
		// The array is filled through the post-incremented index i, so the assignments must stay
		// in the column order of the INSERT: FID, FPUBLISHID, FIMAGEPATH, FCARDDESC.
		int i = 0;
		params[i++] = UUID.randomUUID().toString();
		params[i++] = po.getId();
		params[i++] = po.getImagePath();
		params[i++] = po.getCardDesc();
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 修改分享卡片
	 */
	public void updateCardInfo(CardPO po) throws SQLException, AbstractIntegratedException {
		// Rows are matched by FPUBLISHID, not by the card info row's own FID, so every card info
		// row of that publish id receives the new image path and description.
		String sql = "UPDATE T_ABI_PUBLISH_CARDINFO SET FIMAGEPATH=?, FCARDDESC=? WHERE FPUBLISHID= ?";
		// Order follows the placeholders: image path, description, then the publish id used in the
		// WHERE.
		Object[] params = new Object[]{ po.getImagePath(), po.getCardDesc(), po.getId() };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 批量导入时修改分享卡片的cardDesc（卡片描述）
	 * 
	 * @param desc 卡片描述
	 */
	public void updateCardDesc(String desc, String publishId) throws AbstractIntegratedException, SQLException {
		// Only the description column changes; the image path of the matching rows is left as it
		// is.
		String sql = "UPDATE T_ABI_PUBLISH_CARDINFO SET FCARDDESC=? WHERE FPUBLISHID= ?";
		Object[] params = new Object[] { desc, publishId, };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 删除智能分享信息
	 */
	public void deletePublishInfo(String publishId) throws SQLException, AbstractIntegratedException {
		// Removes only the card info rows of the publish id; the publish row, its group and its
		// permission rows are left untouched.
		String sql = "DELETE FROM T_ABI_PUBLISH_CARDINFO WHERE FPUBLISHID=?";
		Object[] params = { publishId };
		dbExecutor.execute(sql, params);
	}

	
	/**
	 * 从根据publishId查询分享卡片基本信息
	 */
	public CardVO loadPublishCardBaseInfo(String publishId) throws SQLException, AbstractIntegratedException {
		// Starts from the card info table and left-joins the publish row, so a card info row
		// without a matching publish row still yields a CardVO, with id, name and schema id null.
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT P.FID, P.FNAME, P.FSCHEMAID, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH")
			 .append(" FROM T_ABI_PUBLISH_CARDINFO C")
			 .append(" LEFT JOIN T_ABI_PUBLISH P ON C.FPUBLISHID = P.FID")
			 .append(" WHERE C.FPUBLISHID=?");
		Object[] params = new Object[] { publishId };
		CardVO cardVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<CardVO>() {
			@Override
			public CardVO handle(ResultSet rs) throws SQLException {
				CardVO cardVO = null; 
				// Only the first row is read; when no card info row exists for the publish id the
				// method returns null.
				if(rs.next()) {
					cardVO = new CardVO();
					cardVO.setId(rs.getString("FID"));
					cardVO.setName(rs.getString("FNAME"));
					cardVO.setCardDesc(rs.getString("FCARDDESC"));
					cardVO.setImagePath(rs.getString("FIMAGEPATH"));
					// CARDID is the card info row's own FID, aliased so it does not clash with the
					// publish FID read above.
					cardVO.setCardInfoId(rs.getString("CARDID"));
					cardVO.setSchemaId(rs.getString("FSCHEMAID"));
				}
				return cardVO;
			}
		});
		return cardVO;
	}
	
	/**
	 * 根据publishId查询智能分享信息
	 */
	public CardVO loadPublishCardInfo(String publishId) throws SQLException, AbstractIntegratedException {
		StringBuilder sqlSelect = new StringBuilder();
		// The publish row is the driving table here; theme, card info and group are left-joined so
		// a publish row without a theme, card or group still appears with those columns null.
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, P.FCARRYDATA, P.FCREATETIME, P.FUPDATETIME, CG.FNAME AS PATHTEXT, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH,")
			.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, THEME.FNAME AS THEMENAME, P.FCREATORID, P.FSPACEID")
			.append(" FROM T_ABI_PUBLISH P")
			.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
			.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO C ON C.FPUBLISHID = P.FID")
			.append(" LEFT JOIN T_ABI_PUBLISH_GROUP CG ON CG.FID = P.FPATH")
			.append(" WHERE P.FTYPE=? AND P.FID= ?")
			.append(" ORDER BY P.FCREATETIME");
		// The type filter is bound as the string "5", the same publish type value every card query
		// in this class uses.
		Object[] params = new Object[] { "5", publishId };
		return dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<CardVO>() {
			@Override
			public CardVO handle(ResultSet rs) throws SQLException {
				// Passing null as both vo and list makes readCardVoFromDB build a fresh CardVO and
				// add it nowhere; only the first joined row is mapped, so further card info rows
				// for the same publish id are ignored.
				if(rs.next()) {
					return readCardVoFromDB(null, null, rs);
				}
				return null;
			}
		});
	}
	
	/**
	 * 加载本人有权限且不属于本人的卡片分组
	 * 
	 * @param ownerId 其他用户Id
	 * @param userId 当前用户Id
	 * @param roleIds 当前用户角色Id
	 * @param showDSBCard 
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<CardGroupVO> loadOtherSharedCardGroup(Set<String> ownerId, String userId, Set<String> roleIds, boolean showDSBCard) throws AbstractIntegratedException, SQLException {
		
		/*
		 * 用户可授权的用户id或角色不能为空。
		 */
		String sqlInQuestion = "null";
		// Builds one placeholder per role, e.g. three roles give "?,?,?". With no roles the
		// literal null is inserted, giving IN (null), which no row satisfies under SQL null
		// comparison, and no role values are bound below.
		if (roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			for(int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		
		// Same scheme for owner ids. The owner list appears in all three permission branches, so
		// its values are bound three times further down.
		String ownerIdSqlInQuestion = "null";
		if(ownerId != null && ownerId.size() > 0) { 
			StringBuilder ownerIdSqlInQuestionBuilder = new StringBuilder();
			ownerIdSqlInQuestionBuilder.append("?");
			for (int i = 1; i < ownerId.size(); i++) {
				ownerIdSqlInQuestionBuilder.append(",?");
			}
			ownerIdSqlInQuestion = ownerIdSqlInQuestionBuilder.toString();
		}
		
		// When showDSBCard is false only subject and bill sources are kept. The fragment ends with
		// AND because it sits between WHERE and the parenthesised permission clauses.
		String excludeDSBCard = "";
		if (!showDSBCard) {
			excludeDSBCard = " (PUB.FSOURCE = 'subject' or PUB.FSOURCE = 'bill') AND ";
		}

		String publishIdSqlInQuestion = "null";
		// Publish ids of type 5 reachable through the user's permission labels; an empty result
		// leaves the third branch as IN (null) so it matches nothing.
		List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, 5, null);
		if (CollectionUtils.isNotEmpty(publishIds)) {
			StringBuilder publishIdInQuestionBuilder = new StringBuilder();
			publishIdInQuestionBuilder.append("?");
			for (int i = 1; i < publishIds.size(); i++) {
				publishIdInQuestionBuilder.append(",?");
			}
			publishIdSqlInQuestion = publishIdInQuestionBuilder.toString();
		}
		
		// Three alternative permission paths: a viewer row for the user with permission type '0',
		// a viewer row for one of the roles with type '1', and a label-granted publish id with
		// type '4'; each also requires the publish modifier to be among ownerId. The parenthesis
		// opened right after WHERE closes only after the third branch, so the source filter
		// applies to all three alternatives.
		String sql = "SELECT " 
				+ " CG.FID, "
				+ " CG.FNAME "
				+ "FROM T_ABI_PUBLISH PUB "
				+ " LEFT JOIN T_ABI_PUBLISH_CARDINFO CARDINFO ON CARDINFO.FPUBLISHID = PUB.FID"
				+ " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = PUB.FTAGID"
				+ " LEFT JOIN T_ABI_PUBLISH_GROUP CG ON CG.FID = PUB.FPATH"
				+ " WHERE" + excludeDSBCard + " (PUB.FID IN ("
				+ " SELECT PUB.FID"
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID "
				+ " WHERE PERM.FVIEWERID=? AND PERM.FTYPE='0' AND PUB.FTYPE='5' AND PUB.FMODIFIERID IN (" 
				+ ownerIdSqlInQuestion
				+ " ))" 
				+ " OR PUB.FID IN ("
				+ " SELECT PUB.FID"
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID "
				+ " WHERE PERM.FVIEWERID IN (" + sqlInQuestion + ")"
				+ " AND PERM.FTYPE='1' AND PUB.FTYPE='5'  AND PUB.FMODIFIERID IN (" 
				+ ownerIdSqlInQuestion
				+ " ))"
				+ " OR PUB.FID IN ("
				+ " SELECT PUB.FID"
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID "
				+ " WHERE PERM.FPUBLISHID IN (" + publishIdSqlInQuestion + ")"
				+ " AND PERM.FTYPE='4' AND PUB.FTYPE='5'  AND PUB.FMODIFIERID IN (" 
				+ ownerIdSqlInQuestion 
				+ ")))"
				+ " ORDER BY" + " PUB.FCREATETIME DESC ";
		
		// Binding order must mirror the placeholders: user id, owners, roles, owners, label
		// publish ids, owners. Example: one role, two owners and no label ids give [userId, o1,
		// o2, r1, o1, o2, o1, o2], eight values for the eight placeholders.
		ArrayList<Object> queryValue = new ArrayList<Object>();
		queryValue.add(userId);
		// Empty owner or role sets are skipped here because their placeholders were replaced by
		// the literal null above, which takes no parameter.
		if (CollectionUtils.isNotEmpty(ownerId)) {
			queryValue.addAll(ownerId);
		}
		if(CollectionUtils.isNotEmpty(roleIds)) {
			queryValue.addAll(roleIds);
		}
		if (CollectionUtils.isNotEmpty(ownerId)) {
			queryValue.addAll(ownerId);
		}
		if (CollectionUtils.isNotEmpty(publishIds)) {
			queryValue.addAll(publishIds);
		}
		if (CollectionUtils.isNotEmpty(ownerId)) {
			queryValue.addAll(ownerId);
		}

		// One group entry per matching publish row, in descending publish creation time.
		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<CardGroupVO>>() {
			@Override
			public List<CardGroupVO> handle(ResultSet rs) throws SQLException {
				ArrayList<CardGroupVO> groups = new ArrayList<>();
				while (rs.next()) {
					CardGroupVO po = new CardGroupVO();
					po.setId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					groups.add(po);
				}
				return groups;
			}
		});
	}
	
	/**
	 * 从权限标签获取自己有权限的智能分享id
	 * 
	 * @param userId
	 * @param userRoleIds
	 * @param publishToType
	 * @param sourceType
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<String> loadPublishIdFromPermLabel(String userId, Set<String> userRoleIds, Integer publishToType, PublishSourceEnum sourceType) throws AbstractIntegratedException, SQLException {
		// Without any available permission label the method returns an empty list at once, without
		// running the main query and without building an IN list of zero entries.
		List<String> permLabelIds = loadAvailablePermLabelId(userId, userRoleIds);
		if(CollectionUtils.isEmpty(permLabelIds)) {
			return Collections.emptyList();
		}
		
		// T2 is joined through FBIZTAG so the CASE at the end can read the schema source
		// T2.FSOURCE for each publish row.
		String sql = "SELECT DISTINCT T1.FID FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_SASCHEMA T2 ON T1.FID = T2.FBIZTAG ";
		
		List<String> params = new ArrayList<String>(10);
		// hasWhere records whether WHERE was already written, so each later condition chooses
		// WHERE or AND. Example: sourceType null and publishToType 5 give "WHERE T1.FTYPE = ? AND
		// EXISTS (...)" with parameters ["5", label ids...].
		boolean hasWhere = false;
		if(sourceType != null) {
			sql += "WHERE T1.FSOURCE = ? ";
			// The enum constant's name is bound, so it must equal the stored FSOURCE text.
			params.add(sourceType.name());
			hasWhere = true;
		}
		if(publishToType != null) {
			sql += (hasWhere ? "AND " : "WHERE ") + "T1.FTYPE = ? ";
			// The type is bound as its string form, matching the string comparisons with "5" used
			// elsewhere.
			params.add(publishToType.toString());
			hasWhere = true;
		}
		// The EXISTS asks for a permission row of type '4' on this publish whose viewer id is a
		// permission label the user holds, and whose operate row carries the scene type that
		// matches the publish source.
		sql += (hasWhere ? "AND " : "WHERE ") + "EXISTS (SELECT 1 FROM T_ABI_PERMPUBLISH T3 LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE"
				+ " T4 ON T3.FVIEWERID = T4.FPERMLABELID "
				+ "WHERE T3.FTYPE = '4' "
				+ "AND T3.FPUBLISHID = T1.FID "
				+ "AND T4.FPERMLABELID IN ";
		// Label placeholders and label values are appended together, after any source or type
		// parameter, which matches their position in the SQL text.
		sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
		params.addAll(permLabelIds);
		// Dashboard sources need scene type Dashboard and extreport needs Report; other sources
		// fall back to the schema source, '1' needing Square and '0' needing Longer. The closing
		// double parenthesis ends the CASE comparison and the EXISTS.
		sql += " AND T4.FSCENETYPE = (CASE WHEN T1.FSOURCE = 'dashboard' "
				+ "THEN 'Dashboard' "
				+ "WHEN T1.FSOURCE = 'extreport' "
				+ "THEN 'Report' "
				+ "WHEN T2.FSOURCE = '1' "
				+ "THEN 'Square'"
				+ "WHEN T2.FSOURCE = '0' "
				+ "THEN 'Longer' ELSE '' END))";
		
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				// DISTINCT in the SQL keeps ids unique even when the schema join repeats a publish
				// row.
				List<String> publishIds = new ArrayList<String>(10);
				while(rs.next()) {
					publishIds.add(rs.getString("FID"));
				}
				return publishIds;
			}
		});
	}
	
	/**
	 * 从权限标签表中拿到用户可用的标签id
	 * 
	 * @param userId
	 * @param userRoleIds
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<String> loadAvailablePermLabelId(String userId, Set<String> userRoleIds) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT DISTINCT FPERMLABELID FROM T_ABI_PUBLISH_PERM_TARGET ";
		List<String> params = new ArrayList<String>(10);
		// Conditions are OR-ed, so a label held through the user or through any role counts. With
		// an empty user id and no roles no WHERE is written and every distinct label id in the
		// table is returned.
		boolean hasWhere = false;
		if(StringUtils.isNotEmpty(userId)) {
			// Target type 0 rows are matched against the user id.
			sql += "WHERE (FTARGETTYPE = 0 AND FTARGETID = ?) ";
			params.add(userId);
			hasWhere = true;
		}
		if(CollectionUtils.isNotEmpty(userRoleIds)) {
			// Target type 1 rows are matched against the role ids; when no user id was given this
			// becomes the WHERE clause itself.
			sql += (hasWhere ? "OR " : "WHERE ") + "(FTARGETTYPE = 1 AND FTARGETID IN ";
			// The IN list is followed by the parenthesis that closes the role group opened just
			// before.
			sql = SqlUtil.appendInCondition(sql, userRoleIds.size()) + ") ";
			params.addAll(userRoleIds);
		}
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> permLabelIds = new ArrayList<String>(10);
				while(rs.next()) {
					permLabelIds.add(rs.getString("FPERMLABELID"));
				}
				return permLabelIds;
			}
		});
	}
	
	
	/**
	 * 加载、获取有权限的卡片拥有者的用户id
	 * 
	 * @param userId 用户id
	 * @param roleIds 角色id
	 * @param isCurrentUserInQingAdminRole 用户是否是 "轻分析管理员"角色
	 * @param showDSBCard 是否展示dashboard和card的业务主题下内容
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Set<String> loadOtherOnesCardOwnersId(String userId, Set<String> roleIds, boolean isCurrentUserInQingAdminRole, boolean showDSBCard) throws AbstractIntegratedException, SQLException {
		
		/*
		 * 用户可授权的用户id或角色不能为空。
		 */
		String sqlInQuestion = "null";
		// One placeholder per role; with no roles the clause becomes IN(null) and matches nothing.
		if (roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			for(int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		
		// 根据用户状态定制查询条件
		ArrayList<Object> queryValue = new ArrayList<Object>(10); 
		String excludeUsersString = "";
		List<String> publishIds = null;
		// Administrators exclude rows owned by themselves and by the preset user, two placeholders
		// per branch; other users exclude only their own rows. Example administrator with two
		// roles and no label ids: [u, u, preset, r1, r2, u, preset], seven values for seven
		// placeholders.
		if (isCurrentUserInQingAdminRole) {
			excludeUsersString = " PUB.FOWNERID <> ? AND PUB.FOWNERID <> ?";

			queryValue.add(userId);
			queryValue.add(userId);
			queryValue.add(IntegratedHelper.getPresetUserId());
			if(roleIds != null) {
				queryValue.addAll(roleIds);
			}
			queryValue.add(userId);
			queryValue.add(IntegratedHelper.getPresetUserId());
			
			// The label lookup runs inside each branch so its ids and the trailing exclusion
			// values land right after the second branch's values, in the same order as the
			// optional third UNION part.
			publishIds = loadPublishIdFromPermLabel(userId, roleIds, 5, null);
			if (CollectionUtils.isNotEmpty(publishIds)) {
				queryValue.addAll(publishIds);
				queryValue.add(userId);
				queryValue.add(IntegratedHelper.getPresetUserId());
			}
		} else {
			excludeUsersString = " PUB.FOWNERID <> ?";

			queryValue.add(userId);
			queryValue.add(userId);
			if (roleIds != null) {
				queryValue.addAll(roleIds);
			}
			queryValue.add(userId);
			
			publishIds = loadPublishIdFromPermLabel(userId, roleIds, 5, null);
			if (CollectionUtils.isNotEmpty(publishIds)) {
				queryValue.addAll(publishIds);
				queryValue.add(userId);
			}
		}

		// 是否只查询业务主题、单据来源的卡片
		String excludeDSBCard = "";
		// Unlike loadOtherSharedCardGroup, this fragment starts with AND because it follows the
		// owner exclusion conditions and has no parameters.
		if(!showDSBCard) {
			excludeDSBCard = " AND (PUB.FSOURCE = 'subject' or PUB.FSOURCE = 'bill') ";
		}
		
		// 如果有其他用户授权的智能分享，将智能分享id拼成字符串用于查询语句中
		String publishIdStr = "";
		// The placeholder list is only needed when the third branch is added below.
		if (CollectionUtils.isNotEmpty(publishIds)) {
			publishIdStr = SqlUtil.appendInCondition("", publishIds.size());
		}

		// 构建sql语句
		StringBuilder sqlSB = new StringBuilder();
		// Owners are read from FMODIFIERID while the exclusions test FOWNERID; UNION removes
		// duplicate modifier ids across the branches.
		sqlSB.append("SELECT PUB.FMODIFIERID");
		sqlSB.append(" FROM T_ABI_PERMPUBLISH PERM ");
		sqlSB.append(" LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID ");
		sqlSB.append(" WHERE PERM.FVIEWERID=? AND PERM.FTYPE='0' AND PUB.FTYPE='5' AND ");
		sqlSB.append(excludeUsersString);
		sqlSB.append(excludeDSBCard);
		sqlSB.append(" UNION ");

		sqlSB.append(" SELECT PUB.FMODIFIERID");
		sqlSB.append(" FROM T_ABI_PERMPUBLISH PERM ");
		sqlSB.append(" LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID ");
		sqlSB.append(" WHERE PERM.FVIEWERID IN(");
		sqlSB.append(sqlInQuestion);
		sqlSB.append(") AND PERM.FTYPE='1' AND PUB.FTYPE='5' AND ");
		sqlSB.append(excludeUsersString);
		sqlSB.append(excludeDSBCard);
		
		// The third branch is appended only when label ids exist, matching the values that were
		// conditionally added to queryValue above.
		if(CollectionUtils.isNotEmpty(publishIds)) {
			sqlSB.append(" UNION ");
			
			sqlSB.append(" SELECT PUB.FMODIFIERID");
			sqlSB.append(" FROM T_ABI_PERMPUBLISH PERM ");
			sqlSB.append(" LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID ");
			sqlSB.append(" WHERE PERM.FPUBLISHID IN");
			sqlSB.append(publishIdStr);
			sqlSB.append(" AND PERM.FTYPE='4' AND PUB.FTYPE='5' AND ");
			sqlSB.append(excludeUsersString);
			sqlSB.append(excludeDSBCard);
		}
		
		String sql = sqlSB.toString();

		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				// Collected into a HashSet, so duplicates collapse and no ordering is kept.
				Set<String> ownersId = new HashSet<String>(16);
				while (rs.next()) {
					ownersId.add(rs.getString("FMODIFIERID"));
				}
				return ownersId;
			}
		});
	}
	
	/**
	 * 加载指定创建人授权给当前用户的卡片信息
	 * 
	 * @param ownerId 其他用户Id
	 * @param userId 当前用户Id
	 * @param roleIds 当前用户角色Id
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<CardVO> loadOtherShareCardBaseInfo(String ownerId, String userId, Set<String> roleIds) throws AbstractIntegratedException, SQLException {
		
		/*
		 * 用户可授权的用户id或角色不能为空。
		 */
		String sqlInQuestion = "null";
		// One placeholder per role; with no roles the role branch reads IN(null) and matches
		// nothing.
		if (roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			for(int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		
		// 如果有授权给自己智能分享，则把智能分享id提取出来拼成字符串用于查询语句中
		String publishIdStr = "";
		// Label-granted publish ids add an extra OR branch limited to the given owner; its
		// placeholders are the id list followed by one owner id.
		List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, 5, null);
		if (CollectionUtils.isNotEmpty(publishIds)) {
			String inSql = SqlUtil.appendInCondition("", publishIds.size());
			publishIdStr = " OR PUB.FID IN (" + " SELECT PUB.FID" + " FROM T_ABI_PERMPUBLISH PERM  "
					+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID " 
					+ " WHERE PERM.FPUBLISHID IN "+ inSql + " AND PERM.FTYPE='4' AND PUB.FTYPE='5' "
					+ " AND PUB.FOWNERID = ?)";
		}

		// Returns publish rows owned by ownerId that the user reaches as a direct viewer (type
		// '0'), through a role (type '1') or through the optional label branch, newest first.
		String sql = "SELECT "
				+ " PUB.FID, "
				+ " PUB.FNAME, "
				+ " PUB.FSCHEMAID, "
				+ " PUB.FCARRYDATA, "
				+ " PUB.FTYPE, "
				+ " PUB.FSOURCE, "
				+ " PUB.FTAGID, "
				+ " PUB.FCREATETIME, "
				+ " PUB.FUPDATETIME, "
				+ " THEME.FNAME AS THEMENAME, "
				+ " CARDINFO.FID AS CARDID, "
				+ " CARDINFO.FCARDDESC, "
				+ " CARDINFO.FIMAGEPATH "
				+ " FROM T_ABI_PUBLISH PUB "
				+ " LEFT JOIN T_ABI_PUBLISH_CARDINFO CARDINFO ON CARDINFO.FPUBLISHID = PUB.FID"
				+ " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = PUB.FTAGID" 
				+ " WHERE PUB.FID IN ("
				+ " SELECT PUB.FID" 
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID "
				+ " WHERE PERM.FVIEWERID=? AND PERM.FTYPE='0' AND PUB.FTYPE='5' AND"
				+ " PUB.FOWNERID = ?" 
				+ " )"
				+ " OR PUB.FID IN ("
				+ " SELECT PUB.FID" 
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID "
				+ " WHERE PERM.FVIEWERID IN(" + sqlInQuestion + ") AND PERM.FTYPE='1' AND PUB.FTYPE='5' "
				+ " AND PUB.FOWNERID = ?" + ")"
				 + publishIdStr
				+ " ORDER BY" + " PUB.FCREATETIME DESC ";
		
		// 构造查询参数
		ArrayList<Object> queryValue = new ArrayList<Object>();
		// 1
		queryValue.add(userId);
		// 2
		queryValue.add(ownerId);
		// 3
		if(roleIds != null && !CollectionUtils.isEmpty(roleIds)) {
			queryValue.addAll(roleIds);
		}
		// Owner id for the role branch; it is bound even without roles because that branch's owner
		// placeholder is always present.
		queryValue.add(ownerId);
		// Values for the optional label branch: the ids, then the owner id, in the order the
		// branch's placeholders appear.
		if (CollectionUtils.isNotEmpty(publishIds)) {
			queryValue.addAll(publishIds);
			queryValue.add(ownerId);
		}

		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> cardVOs = new ArrayList<>(10);
				while(rs.next()) {
					CardVO cardVO = new CardVO();
					cardVO.setId(rs.getString("FID"));
					cardVO.setName(rs.getString("FNAME"));
					cardVO.setCardDesc(rs.getString("FCARDDESC"));
					cardVO.setImagePath(rs.getString("FIMAGEPATH"));
					cardVO.setCardInfoId(rs.getString("CARDID"));
					cardVO.setSchemaId(rs.getString("FSCHEMAID"));
					// getTime is called on the timestamp directly, so FCREATETIME and FUPDATETIME
					// must be non-null or the handler throws NullPointerException.
					cardVO.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
					cardVO.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime());
					cardVO.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					cardVO.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
					// The path field carries the ownerId argument, since this query does not
					// select FPATH.
					cardVO.setPath(ownerId);
					String publishSourceType = rs.getString("FSOURCE");
					// Bill and report sources take their display name from queryFormDisplayName on
					// FTAGID; other sources use the joined theme name. The
					// IntegratedRuntimeException is rethrown as SQLException because handle may
					// only throw SQLException.
					if(!PublishSourceEnum.bill.name().equals(publishSourceType) && !PublishSourceEnum.report.name().equals(publishSourceType)) {
						cardVO.setPublishSourceName(rs.getString("THEMENAME"));
					} else {
						try {
							cardVO.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e); 
						}
					}
					cardVO.setPublishSourceType(publishSourceType);
					cardVO.setCarryData(rs.getBoolean("FCARRYDATA"));
					cardVOs.add(cardVO);
				}
				return cardVOs;
			}
		});
	}
	
	/**
	 * 获取当前用户有权限的卡片信息
	 * 
	 * @param ownerId 其他用户Id
	 * @param userId 当前用户Id
	 * @param roleIds 当前用户角色Id
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<CardVO> loadAllSelectorPublishInfos(Set<String> ownerId, String userId, Set<String> roleIds, Boolean isCurrentUserInQingAdminRole)
			throws AbstractIntegratedException, SQLException {
		// Read once and used both for the administrator placeholder and for the per-row preset
		// flag.
		String presetUserId = IntegratedHelper.getPresetUserId();
		
		/*
		 * 用户可授权的用户id或角色不能为空。
		 */
		String sqlInQuestion = "null";
		// One placeholder per role; with no roles the role branch matches nothing.
		if (roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			for(int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		
		String ownerIdSqlInQuestion = "null";
		// One placeholder per owner; the owner list is reused in the viewer, role and label
		// branches.
		if(ownerId != null && ownerId.size() > 0) { 
			StringBuilder ownerIdSqlInQuestionBuilder = new StringBuilder();
			ownerIdSqlInQuestionBuilder.append("?");
			for (int i = 1; i < ownerId.size(); i++) {
				ownerIdSqlInQuestionBuilder.append(",?");
			}
			ownerIdSqlInQuestion = ownerIdSqlInQuestionBuilder.toString();
		}
		
		// Owner list for the last branch: one placeholder for the user, plus a second for the
		// preset user when the caller is an administrator.
		StringBuilder sqlInQuestionBuilder = new StringBuilder();
		sqlInQuestionBuilder.append("?");
		// The Boolean argument is unboxed here and again below, so it must not be null.
		if(isCurrentUserInQingAdminRole) {
			// 如果用户是"轻分析管理员"角色，同时查询预置用户的卡片
			sqlInQuestionBuilder.append(",?");
		}

		String publishIdStr = "";
		// Label-granted publish ids add an optional branch whose modifier must also be among
		// ownerId.
		List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, 5, null);
		if (CollectionUtils.isNotEmpty(publishIds)) {
			String inSql = SqlUtil.appendInCondition("", publishIds.size());
			publishIdStr =" OR PUB.FID IN (" 
					+ " SELECT PUB.FID"
					+ " FROM T_ABI_PERMPUBLISH PERM   "
					+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID   "
					+ " WHERE PERM.FPUBLISHID IN "+ inSql
					+ " AND PERM.FTYPE='4' AND PUB.FTYPE='5'   "
					+ " AND PUB.FMODIFIERID IN ("+ownerIdSqlInQuestion+"))";
		}

		// Four alternatives are OR-ed: direct viewer rows, role rows, the optional label branch,
		// and publish rows the user (or, for administrators, the preset user) owns directly. That
		// last alternative ignores ownerId, so the user's own cards are always included.
		String sql = "SELECT "
				+ " PUB.FID, "
				+ " PUB.FNAME, "
				+ " PUB.FPATH, "
				+ " CG.FNAME as PATHTEXT, "
				+ " PUB.FSCHEMAID, "
				+ " PUB.FCARRYDATA, "
				+ " PUB.FTYPE, "
				+ " PUB.FSOURCE, "
				+ " PUB.FTAGID, "
				+ " PUB.FCREATORID, "
				+ " PUB.FMODIFIERID, "
				+ " PUB.FCREATETIME, "
				+ " PUB.FUPDATETIME, "
				+ " PUB.FSCHEMAUPDATETIME, "
				+ " THEME.FNAME AS THEMENAME, "
				+ " CARDINFO.FID AS CARDID, "
				+ " CARDINFO.FCARDDESC, "
				+ " CARDINFO.FIMAGEPATH "
				+ " FROM T_ABI_PUBLISH PUB "
				+ " LEFT JOIN T_ABI_PUBLISH_CARDINFO CARDINFO ON CARDINFO.FPUBLISHID = PUB.FID"
				+ " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = PUB.FTAGID"
				+ " LEFT JOIN T_ABI_PUBLISH_GROUP CG ON CG.FID = PUB.FPATH"
				+ " WHERE "
				+ " PUB.FID IN ("
				+ " SELECT PUB.FID" 
				+ " FROM T_ABI_PERMPUBLISH PERM   "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID   "
				+ " WHERE PERM.FVIEWERID=? AND PERM.FTYPE='0' AND PUB.FTYPE='5' AND PUB.FMODIFIERID IN (" +ownerIdSqlInQuestion+ " )) " 
				+ " OR PUB.FID IN ("
				+ " SELECT PUB.FID" 
				+ " FROM T_ABI_PERMPUBLISH PERM   "
				+ " LEFT JOIN T_ABI_PUBLISH PUB ON PERM.FPUBLISHID=PUB.FID   "
				+ " WHERE PERM.FVIEWERID IN (" + sqlInQuestion + ") AND PERM.FTYPE='1' AND PUB.FTYPE='5'   "
				+ " AND PUB.FMODIFIERID IN ("+ownerIdSqlInQuestion+"))"
				+  publishIdStr
				+ " OR (PUB.FOWNERID in ("+sqlInQuestionBuilder+") AND PUB.FTYPE = '5') "
				+ "ORDER BY" + " PUB.FCREATETIME DESC ";
		
		// Order: user, owners, roles, owners, [label ids, owners], user, [preset]. Example
		// non-administrator with one owner, one role and no label ids: [u, o1, r1, o1, u], five
		// values for five placeholders.
		ArrayList<Object> queryValue = new ArrayList<>();
		queryValue.add(userId);
		if(CollectionUtils.isNotEmpty(ownerId)) {
			queryValue.addAll(ownerId);
		}
		if (CollectionUtils.isNotEmpty(roleIds)) {
			queryValue.addAll(roleIds);
		}
		if(CollectionUtils.isNotEmpty(ownerId)) {
			queryValue.addAll(ownerId);
		}
		if (CollectionUtils.isNotEmpty(publishIds)) {
			queryValue.addAll(publishIds);
			if(CollectionUtils.isNotEmpty(ownerId)) {
				queryValue.addAll(ownerId);
			}
		}
		queryValue.add(userId);
		if(isCurrentUserInQingAdminRole) {
			// 如果用户是"轻分析管理员"角色，同时查询预置用户的卡片
			queryValue.add(presetUserId);
		}
		
		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> cardVOs = new ArrayList<>(10);
				// Caches the form display name per tag id within this one result set, so repeated
				// tag ids cost one lookup; a blank name is looked up again on every occurrence.
				Map<String, String> publishSourceNameCacheMap = new HashMap<>();
				while(rs.next()) {
					CardVO cardVO = new CardVO();
					cardVO.setId(rs.getString("FID"));
					cardVO.setName(rs.getString("FNAME"));
					cardVO.setPath(rs.getString("FPATH"));
					cardVO.setPathText(rs.getString("PATHTEXT"));
					cardVO.setCardDesc(rs.getString("FCARDDESC"));
					cardVO.setImagePath(rs.getString("FIMAGEPATH"));
					cardVO.setCardInfoId(rs.getString("CARDID"));
					cardVO.setSchemaId(rs.getString("FSCHEMAID"));
					cardVO.setCreatorId(rs.getString("FCREATORID"));
					cardVO.setModifierId(rs.getString("FMODIFIERID"));
					cardVO.setPublishTargetType(rs.getInt("FTYPE"));
					cardVO.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
					cardVO.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime());
					cardVO.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					cardVO.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
					cardVO.setSchemaUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FSCHEMAUPDATETIME")));
					String publishSourceType = rs.getString("FSOURCE");
					if(!PublishSourceEnum.bill.name().equals(publishSourceType) && !PublishSourceEnum.report.name().equals(publishSourceType)) {
						cardVO.setPublishSourceName(rs.getString("THEMENAME"));
					} else {
						try {
							String ftagid = rs.getString("FTAGID");
							String tempPublishSourceName = publishSourceNameCacheMap.get(ftagid);
							if(StringUtils.isBlank(tempPublishSourceName)) {
								tempPublishSourceName = IntegratedHelper.queryFormDisplayName(ftagid);
								publishSourceNameCacheMap.put(ftagid, tempPublishSourceName);
							}
							cardVO.setPublishSourceName(tempPublishSourceName); // 缓存表单显示名称，避免重复查询
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e); 
						}
					}
					cardVO.setPublishSourceType(publishSourceType);
					cardVO.setCarryData(rs.getBoolean("FCARRYDATA"));
					// Preset here means the row's modifier is the preset user.
					cardVO.setPreset(presetUserId.equals(rs.getString("FMODIFIERID")));
					cardVOs.add(cardVO);
				}
				// The cache lives only for this handler call and is emptied before the list is
				// returned.
				publishSourceNameCacheMap.clear();
				return cardVOs;
			}
		});
	}
	
	/**
	 * 从ResultSet中读取卡片数据
	 * 
	 * @param vo 当前用Card vo对象比较 Id
	 * @param listVO 对象列表，如果当前vo与rs的Card不是同一个对象时，需要添加
	 * @param rs 
	 * @return 本次返回用于下次比较的vo对象
	 * @throws SQLException 
	 */
	private CardVO readCardVoFromDB(CardVO vo, List<CardVO> listVO, ResultSet rs) throws SQLException {
		// The row's FID decides the outcome: if it equals vo's id the row is ignored and vo
		// returned unchanged; otherwise a new CardVO is filled from the row and appended to listVO
		// when that list is non-null. The caller's SELECT must provide every column read below,
		// including FANALYSIS, FCREATORID and FSPACEID, or the getter throws SQLException.
		String fid = rs.getString("FID");
		if (vo == null || !fid.equals(vo.getId())) {
			vo = new CardVO();
			vo.setId(fid);
			vo.setPublishTargetType(rs.getInt("FTYPE"));
			vo.setName(rs.getString("FNAME"));
			vo.setPath(rs.getString("FPATH"));
			vo.setPathText(rs.getString("PATHTEXT"));
			vo.setSchemaId(rs.getString("FSCHEMAID"));
			vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
			vo.setCarryData(rs.getBoolean("FCARRYDATA"));
			// Both timestamps are dereferenced directly and must be non-null.
			vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
			vo.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime());
			vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
			vo.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
			String publishSourceType = rs.getString("FSOURCE");
			// Bill and report sources resolve their display name through queryFormDisplayName;
			// every other source uses the joined theme name.
			if(!PublishSourceEnum.bill.name().equals(publishSourceType) && !PublishSourceEnum.report.name().equals(publishSourceType)) {
				vo.setPublishSourceName(rs.getString("THEMENAME"));
			} else {
				try {
					vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
				} catch (IntegratedRuntimeException e) {
					throw new SQLException(e); 
				}
			}
			vo.setPublishSourceType(publishSourceType);
			vo.setTagId(rs.getString("FTAGID"));
			vo.setCardInfoId(rs.getString("CARDID"));
			vo.setCardDesc(rs.getString("FCARDDESC"));
			vo.setImagePath(rs.getString("FIMAGEPATH"));
			vo.setCreatorId(rs.getString("FCREATORID"));
			// Preset here is judged by the creator id.
			vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
			vo.setSpaceId(rs.getString("FSPACEID"));
			if (listVO != null) {
				listVO.add(vo);
			}
		}
		return vo;
	}

	/**
	 * 查询当前用户在指定目录下的智能分享卡片
	 */
	public List<CardVO> loadPublishInfos(String userId, String path) throws AbstractIntegratedException, SQLException {
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, CG.FNAME AS PATHTEXT, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH, P.FCREATETIME, P.FUPDATETIME, ")
				.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, P.FCREATORID, P.FSPACEID")
				.append(" FROM T_ABI_PUBLISH P")
				.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
				.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO C ON C.FPUBLISHID = P.FID")
				.append(" LEFT JOIN T_ABI_PUBLISH_GROUP CG ON CG.FID = P.FPATH")
				.append(" WHERE P.FTYPE=? AND P.FOWNERID=? AND P.FPATH= ?")
				.append(" ORDER BY P.FCREATETIME DESC");
		// Restricted to type 5 rows owned by the user in exactly one group.
		Object[] params = new Object[] { "5", userId, path };
		List<CardVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> listVO = new ArrayList<CardVO>();
				CardVO vo = null; 
				while(rs.next()) {
					// Searches the list for a CardVO with this row's FID; when found,
					// readCardVoFromDB returns it unchanged, so each distinct FID yields one
					// CardVO even when joins repeat it. When none is found vo still holds the
					// previous row's object, whose id differs, so a new CardVO is created.
					// Example: rows A, A, B give [A, B].
					for (CardVO existVO : listVO) {
						if (rs.getString("FID").equals(existVO.getId())) {
							vo = existVO;
							break;
						}
					}
					readCardVoFromDB(vo, listVO, rs);
				}
				return listVO;
			}
		});
		return listVO;
	}
	
	/**
	 * 根据智能分析名字模糊查询当前用户的指定目录下的智能分享卡片
	 * 
	 * @param spaceId
	 * @param isPresetPublish 是否是预置智能分享
	 * @param pathId 分组id是可以多选的，所以分组id用逗号隔开
	 * @param searchText 智能分析名字
	 * @param currentType 当前的过滤类型（全部、仪表盘、业务主题）
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Integer loadAllPublishInfosByPaginationCount(String spaceId, boolean isPresetPublish, String pathId, String searchText, String currentType) throws AbstractIntegratedException, SQLException {
		StringBuilder sqlStringBuilder = new StringBuilder();

		String selectClause = "SELECT COUNT(1) AS PUBLISHINFOCOUNT FROM T_ABI_PUBLISH P WHERE P.FTYPE = ? ";
		List<Object> params = new ArrayList<>();
		// The publish type is bound as the string "5".
		params.add(String.valueOf(5));
		
		// Without a space id, preset requests count only rows whose space id is the preset user id
		// and other requests count all the rest. With a space id, an administrator asking for
		// presets gets the preset space instead of the given one.
		if(spaceId == null) {
			if(isPresetPublish) {
				selectClause += " AND P.FSPACEID = ? ";
			} else {
				selectClause += " AND P.FSPACEID != ? ";
			}
			params.add(IntegratedHelper.getPresetUserId());
		} else {
			selectClause += " AND P.FSPACEID = ? ";
			params.add((isPresetPublish && IntegratedHelper.isCurrentUserInQingAdminRole()) ? IntegratedHelper.getPresetUserId() : spaceId);
		}
		
		String pathWhereSql = "";
		// pathId must not be null. Example: "g1,g2" gives an IN list with two placeholders; "g1"
		// gives "= ?".
		String[] pathIds =  pathId.split(","); // path 可以多选，多个时会被逗号隔开，所以要做切换处理
		if(pathIds.length > 1) { // 根据路径id是否有多项来切换sql语句
			pathWhereSql = " AND P.FPATH IN ";
			pathWhereSql = SqlUtil.appendInCondition(pathWhereSql, pathIds.length);
		} else {
			pathWhereSql = " AND P.FPATH = ? ";
		}
		
		// 根据当前的过滤类型（全部、仪表盘、业务主题）定制sql语句
		String whereClause = "";
		// null or any value other than dashboard or subject adds no source filter; subject also
		// includes bill.
		if(currentType == null) {
			whereClause = "";
		} else if(currentType.equals("dashboard")) {
			whereClause = "AND P.FSOURCE = 'dashboard'";
		} else if(currentType.equals("subject")) {
			whereClause = "AND (P.FSOURCE = 'bill' OR P.FSOURCE = 'subject')";
		}
		
		sqlStringBuilder.append(selectClause)
		.append(pathWhereSql)
		.append(whereClause);
		// 传入查询参数
		Collections.addAll(params, pathIds);
		
		// 根据searchText参数定制sql语句。当searchText为空时便是普通的查询，不为空时便是模糊查询。
		if(searchText != null && searchText.length() > 0) {
			// Example: "abc" becomes "%ABC%" and is compared with UPPER(FNAME), so the match
			// ignores case.
			sqlStringBuilder.append(" AND (UPPER(P.FNAME) LIKE ?)");
			// 传入查询参数
			params.add("%" + searchText.toUpperCase() + "%");
		}
		
		// 根据定制好的sql语句和查询参数执行sql语句
		return dbExecutor.query(sqlStringBuilder.toString(), params.toArray(), new ResultHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				// COUNT always yields one row; the 0 fallback only applies if none is returned.
				if(rs.next()) {
					return rs.getInt("PUBLISHINFOCOUNT");
				}
				return 0;
			}
		});
	}
	
	/**
	 * 根据智能分析名字模糊查询当前用户的指定目录下的有限数量的智能分享卡片
	 * 
	 * @param spaceId
	 * @param isPresetPublish
	 * @param pathId
	 * @param pageSize 单次加载的数量
	 * @param offSet 智能分享进行分页加载时传入的起始加载位置
	 * @param searchText
	 * @param currentType
	 * @param sortField
	 * @param sortOrder
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<CardVO> loadAllPublishInfosByPagination(String spaceId, boolean isPresetPublish, String pathId, Integer pageSize, Integer offSet,
			String searchText, String currentType, String sortField, String sortOrder) throws AbstractIntegratedException, SQLException {
		
		// Sort clause for alias P, appended after all the joins at the end of the statement.
		String sqlSortFieldAndOrder = PublishUtil.generateSortConditionSql(sortField, sortOrder, "P");
		StringBuilder sqlSelect = new StringBuilder();
		// The two %s markers are later filled with pageSize and then offSet; the outer select
		// reads from the filtered subquery P1, which is aliased P.
		sqlSelect.append("SELECT TOP %s,%s P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, PUBG.FNAME AS PATHTEXT, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH, ") // 在sql语句的头部添加TOP pageSize,offSet进行分页加载
		.append(" P.FCREATETIME, P.FUPDATETIME, P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, P.FSPACEID, THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME, P.FCREATORID, P.FOWNERID, P.FMODIFIERID,P.FSCHEMAUPDATETIME ")
		.append(", TQCS.FSPACETYPE, TQCS.FNAME AS FSPACENAME")
		.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, P1.FCREATETIME,P1.FSCHEMAUPDATETIME, ")
		.append(" P1.FUPDATETIME, P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA, P1.FCREATORID, P1.FSPACEID, P1.FOWNERID, P1.FMODIFIERID FROM T_ABI_PUBLISH P1");
		
		String sql = sqlSelect.toString();
		// Example: pageSize 20 and offSet 40 give "SELECT TOP 20,40 P.FID ..."; if either is null
		// the TOP clause is removed and all matching rows are returned.
		String result = (offSet != null && pageSize != null) ? String.format(sql, pageSize, offSet) : sql.replace("TOP %s,%s", "");
		sqlSelect = new StringBuilder(result);
		
		// Tail appended after the subquery closes: joins for theme, theme group, card info, group
		// name and collaboration space, then the sort clause.
		StringBuilder sqlSelectOfEnd = new StringBuilder();
		sqlSelectOfEnd.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
		.append(" LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID")
		.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO C ON C.FPUBLISHID = P.FID")
		.append(" LEFT JOIN T_ABI_PUBLISH_GROUP PUBG ON PUBG.FID = P.FPATH")
		.append(" LEFT JOIN T_ABI_COLLABORATION_SPACE TQCS ON P.FSPACEID = TQCS.FID")
		.append(sqlSortFieldAndOrder);

		// 根据智能分享分组的id个数拼接sql语句，当路径id有多个时多个路径id之间用","分开。
		String pathWhereSql = "";
		String[] pathIds =  pathId.split(","); // path路径id可以多选，多个时会被逗号隔开，所以要做切换处理
		// Same path rule as in the count query, but on alias P1 inside the subquery; pathId must
		// not be null.
		if(pathIds.length > 1) { // 根据路径id是否有多项来切换sql语句
			pathWhereSql = " AND P1.FPATH IN ";
			pathWhereSql = SqlUtil.appendInCondition(pathWhereSql, pathIds.length);
		} else {
			pathWhereSql = " AND P1.FPATH = ? ";
		}
		
		// Parameter order: "5", the space value, the path ids, then the search pattern, matching
		// P1.FTYPE, the space condition, the path condition and LIKE.
		ArrayList<Object> params = new ArrayList<>();
		params.add(String.valueOf(5));
		
		// 根据是否指定空间及是否预置智能分享拼接空间条件
		String spaceIdCondition = "";
		// Same space rules as the count query, so both methods select the same set of rows for one
		// set of arguments.
		if(spaceId == null) {
			if(isPresetPublish) {
				spaceIdCondition = " AND P1.FSPACEID = ? ";
			} else {
				spaceIdCondition = " AND P1.FSPACEID != ? ";
			}
			params.add(IntegratedHelper.getPresetUserId());
		} else {
			spaceIdCondition = " AND P1.FSPACEID = ? ";
			params.add((isPresetPublish && IntegratedHelper.isCurrentUserInQingAdminRole()) ? IntegratedHelper.getPresetUserId() : spaceId);
		}
		
		// 根据是否对当前的过滤类型（全部、仪表盘、业务主题）定制sql语句
		if(currentType == null || (!currentType.equals("dashboard") && !currentType.equals("subject"))) {
			if(searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=?").append(spaceIdCondition).append(pathWhereSql).append(" AND (UPPER(P1.FNAME) LIKE ?)) P").append(sqlSelectOfEnd);
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=?").append(spaceIdCondition).append(pathWhereSql).append(") P").append(sqlSelectOfEnd);
			}
		} else if(currentType.equals("dashboard")) {
			if(searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=?").append(spaceIdCondition).append(pathWhereSql).append(" AND P1.FSOURCE = 'dashboard' AND (UPPER(P1.FNAME) LIKE ?)) P").append(sqlSelectOfEnd);
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=?").append(spaceIdCondition).append(pathWhereSql).append(" AND P1.FSOURCE = 'dashboard') P").append(sqlSelectOfEnd);
			}
		} else if(currentType.equals("subject")){
			if(searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=?").append(spaceIdCondition).append(pathWhereSql).append(" AND (P1.FSOURCE = 'bill' OR P1.FSOURCE = 'subject') AND (UPPER(P1.FNAME) LIKE ?)) P").append(sqlSelectOfEnd);
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=?").append(spaceIdCondition).append(pathWhereSql).append(" AND (P1.FSOURCE = 'bill' OR P1.FSOURCE = 'subject')) P").append(sqlSelectOfEnd);
			}
		}
		
		// 根据智能分享的分组id个数传入查询参数
		Collections.addAll(params, pathIds);
		
		// 传入智能分享名字查询参数
		if(searchText != null && searchText.length() > 0) {
			// The pattern is bound last because LIKE is the final condition inside the subquery.
			params.add("%" + searchText.toUpperCase() + "%");
		}

		List<CardVO> listVO = dbExecutor.query(sqlSelect.toString(), params.toArray(), new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> listVO = new ArrayList<CardVO>(40);
				// Maps publish id to tag id for bill and report rows; resolved in one batch after
				// the loop instead of once per row.
				Map<String, String> publishSourceGroupIdMap = new HashMap<>(16);
				while(rs.next()) {
					CardVO cardVO = new CardVO();
					cardVO.setId(rs.getString("FID"));
					cardVO.setPublishTargetType(rs.getInt("FTYPE"));
					cardVO.setName(rs.getString("FNAME"));
					cardVO.setPath(rs.getString("FPATH"));
					cardVO.setTagId(rs.getString("FTAGID"));
					cardVO.setPathText(rs.getString("PATHTEXT"));
					cardVO.setCardDesc(rs.getString("FCARDDESC"));
					cardVO.setImagePath(rs.getString("FIMAGEPATH"));
					cardVO.setCardInfoId(rs.getString("CARDID"));
					cardVO.setSchemaId(rs.getString("FSCHEMAID"));
					cardVO.setCreatorId(rs.getString("FCREATORID"));
					cardVO.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
					cardVO.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					cardVO.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime());
					cardVO.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
					cardVO.setSchemaUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FSCHEMAUPDATETIME")));
					cardVO.setModifierId(rs.getString("FMODIFIERID"));
					cardVO.setSpaceId(rs.getString("FSPACEID"));
					cardVO.setUserId(rs.getString("FSPACEID"));
					cardVO.setSpaceName(rs.getString("FSPACENAME"));
					cardVO.setSpaceType(rs.getString("FSPACETYPE"));
					String publishSourceType = rs.getString("FSOURCE");
					if (!PublishSourceEnum.bill.name().equals(publishSourceType)
							&& !PublishSourceEnum.report.name().equals(publishSourceType)) {
						// Other sources take both the theme name and the theme group name straight
						// from the joins.
						cardVO.setPublishSourceName(rs.getString("THEMENAME"));
						cardVO.setPublishSourceGroupName(rs.getString("THEMEGROUPNAME"));
					} else {
						try {
							cardVO.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							publishSourceGroupIdMap.put(cardVO.getId(), rs.getString("FTAGID"));
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e);
						}
					}
					cardVO.setPublishSourceType(publishSourceType);
					cardVO.setCarryData(rs.getBoolean("FCARRYDATA"));
					// Preset here is judged by the owner id.
					cardVO.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FOWNERID")));
					listVO.add(cardVO);
				}
				// One queryFormFullPath call for all collected tag ids; each card whose id is in
				// the map then gets the full path of its tag as group name.
				Map<String, String> publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath(publishSourceGroupIdMap.values());
				for (PublishVO publishVO : listVO) {
					String publishSourceGroupId = publishSourceGroupIdMap.get(publishVO.getId());
					if (publishSourceGroupId != null) {
						publishVO.setPublishSourceGroupName(publishSourceGroupNameMap.get(publishSourceGroupId));
					}
				}
				return listVO;
			}
		});
		return listVO;
	}
	
	/**
	 * 选中某个分组后已分享卡片数展示需要显示根据搜索框的结果进行过滤
	 * 
	 * @param spaceId
	 * @param searchText
	 * @param currentType
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Map<String, Integer> getHitNumberOfAllPath(String spaceId, String searchText, String currentType) throws AbstractIntegratedException, SQLException {
		StringBuilder sqlStringBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		// Parameters: "5", then the optional search pattern, then the optional space id, matching
		// FTYPE, LIKE and FSPACEID in the SQL text.
		params.add(String.valueOf(5));

		String searchTextSql = "";
		// The search condition is written before the space condition, so its parameter must be
		// added first.
		if (searchText != null && !searchText.isEmpty()) {
			searchTextSql = " AND UPPER(P.FNAME) LIKE ? ";
			params.add("%" + searchText.toUpperCase() + "%");
		}
		String selectClause = "SELECT P.FPATH, COUNT(1) AS COUNT FROM T_ABI_PUBLISH"
				+ " P WHERE P.FTYPE = ? " + searchTextSql;
		// A null space id counts rows across all spaces.
		if (spaceId != null) {
			selectClause += " AND P.FSPACEID = ? ";
			params.add(spaceId);
		}

		String whereClause = "";
		// The source filter comes before GROUP BY; null or unknown types add none.
		if (currentType == null || (!currentType.equals("dashboard") && !currentType.equals("subject"))) {
			whereClause = "GROUP BY P.FPATH";
		} else if (currentType.equals("dashboard")) {
			whereClause = "AND P.FSOURCE = 'dashboard' GROUP BY P.FPATH";
		} else if (currentType.equals("subject")) {
			whereClause = "AND (P.FSOURCE = 'bill' OR P.FSOURCE = 'subject') GROUP BY P.FPATH";
		}

		sqlStringBuilder.append(selectClause).append(whereClause);

		return dbExecutor.query(sqlStringBuilder.toString(), params.toArray(),
				new ResultHandler<Map<String, Integer>>() {
					@Override
					public Map<String, Integer> handle(ResultSet rs) throws SQLException {
						// Maps path id to count; for example three hits in g1 and one in g2 give
						// {g1=3, g2=1}, and paths without hits are absent.
						Map<String, Integer> centerCount = new HashMap<>(8);
						while (rs.next()) {
							centerCount.put(rs.getString("FPATH"), rs.getInt("COUNT"));
						}
						return centerCount;
					}
				});
	}
	
	/**
	 * 加载智能分享卡片信息及卡片相关信息
	 */
	public List<CardVO> loadAllPublishInfos(String userId, boolean isPresetPublish) throws AbstractIntegratedException, SQLException {
		ArrayList<Object> queryValue = new ArrayList<Object>(10);
		queryValue.add(userId);
		
		// Owner IN list: one placeholder for the user; an administrator requesting presets gets
		// "?,?" with the preset id bound second, so preset rows are included too.
		String sqlInQuestionBuilder = "?";
		
		// 当用户属于"轻分析管理员"角色且查询预置智能分享时，把预置用户的智能分享也查询出来
		String presetUserId = IntegratedHelper.getPresetUserId();
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		if(isCurrentUserInQingAdminRole && isPresetPublish) {
			queryValue.add(presetUserId);
			sqlInQuestionBuilder = sqlInQuestionBuilder + ",?";
		}
		
		StringBuilder sqlSelect = new StringBuilder();
		// The subquery filters on type '5' and the owners first; the joins then add theme, theme
		// group, card info and group name.
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, PUBG.FNAME AS PATHTEXT, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH, ")
		.append(" P.FCREATETIME, P.FUPDATETIME, P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME, P.FCREATORID")
		.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, P1.FCREATETIME,")
		.append(" P1.FUPDATETIME, P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA, P1.FCREATORID")
		.append(" FROM T_ABI_PUBLISH P1 WHERE P1.FTYPE='5' AND P1.FOWNERID in (").append(sqlInQuestionBuilder).append(" )) P ")
		.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
		.append(" LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID")
		.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO C ON C.FPUBLISHID = P.FID")
		.append(" LEFT JOIN T_ABI_PUBLISH_GROUP PUBG ON PUBG.FID = P.FPATH")
		.append(" ORDER BY P.FCREATETIME DESC");
		
		List<CardVO> listVO = dbExecutor.query(sqlSelect.toString(), queryValue.toArray(), new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> listVO = new ArrayList<CardVO>(40);
				// Publish id to tag id for bill and report rows, resolved in one batch after the
				// loop as in the paginated query.
				Map<String, String> publishSourceGroupIdMap = new HashMap<>(16);
				while(rs.next()) {
					CardVO cardVO = new CardVO();
					cardVO.setId(rs.getString("FID"));
					cardVO.setPublishTargetType(rs.getInt("FTYPE"));
					cardVO.setName(rs.getString("FNAME"));
					cardVO.setPath(rs.getString("FPATH"));
					cardVO.setTagId(rs.getString("FTAGID"));
					cardVO.setPathText(rs.getString("PATHTEXT"));
					cardVO.setCardDesc(rs.getString("FCARDDESC"));
					cardVO.setImagePath(rs.getString("FIMAGEPATH"));
					cardVO.setCardInfoId(rs.getString("CARDID"));
					cardVO.setSchemaId(rs.getString("FSCHEMAID"));
					cardVO.setCreatorId(rs.getString("FCREATORID"));
					cardVO.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
					cardVO.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime());
					cardVO.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					cardVO.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
					String publishSourceType = rs.getString("FSOURCE");
					if(!PublishSourceEnum.bill.name().equals(publishSourceType) && !PublishSourceEnum.report.name().equals(publishSourceType)) {
						cardVO.setPublishSourceName(rs.getString("THEMENAME"));
						cardVO.setPublishSourceGroupName(rs.getString("THEMEGROUPNAME"));
					} else {
						try {
							cardVO.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							publishSourceGroupIdMap.put(cardVO.getId(), rs.getString("FTAGID"));
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e); 
						}
					}
					cardVO.setPublishSourceType(publishSourceType);
					cardVO.setCarryData(rs.getBoolean("FCARRYDATA"));
					// Preset here is judged by the creator id.
					cardVO.setPreset(presetUserId.equals(rs.getString("FCREATORID")));
					listVO.add(cardVO);
				}
				Map<String, String> publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath(publishSourceGroupIdMap.values());
				for (PublishVO publishVO : listVO) {
					String publishSourceGroupId = publishSourceGroupIdMap.get(publishVO.getId());
					if (publishSourceGroupId != null) {
						publishVO.setPublishSourceGroupName(publishSourceGroupNameMap.get(publishSourceGroupId));
					}
				}
				return listVO;
			}
		});
		return listVO;
	}

	/**
	 * 加载预置后台梳理单中所有智能分享卡片
	 */
	public List<CardVO> loadAllPresetPublishInfos() throws AbstractIntegratedException, SQLException {
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, PUBG.FNAME AS PATHTEXT, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH, ")
				.append(" P.FCREATETIME, P.FUPDATETIME, P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, P.FCREATORID, P.FSPACEID")
				.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, P1.FCREATETIME,")
				.append(" P1.FUPDATETIME, P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA, P1.FCREATORID, P1.FSPACEID")
				.append(" FROM T_ABI_PUBLISH P1 WHERE P1.FTYPE=? AND P1.FOWNERID=? ) P ")
				.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
				.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO C ON C.FPUBLISHID = P.FID")
				.append(" LEFT JOIN T_ABI_PUBLISH_GROUP PUBG ON PUBG.FID = P.FPATH")
				.append(" ORDER BY P.FCREATETIME DESC");
		// Type 5 rows whose owner is the preset user, across all groups.
		Object[] params = new Object[] { "5", IntegratedHelper.getPresetUserId() };
		List<CardVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> listVO = new ArrayList<CardVO>();
				CardVO vo = null; 
				while(rs.next()) {
					// A row whose FID is the literal "id" is skipped before the duplicate check.
					if (rs.getString("FID").equals("id"))
						continue;	//过滤ID为"id"的卡片
					// Same duplicate handling as loadPublishInfos: one CardVO per distinct FID.
					for (CardVO existVO : listVO) {
						if (rs.getString("FID").equals(existVO.getId())) {
							vo = existVO;
							break;
						}
					}
					readCardVoFromDB(vo, listVO, rs);
				}
				return listVO;
			}
		});
		return listVO;
	}
	
	/**
	 * 查询预置后台梳理单中目录下的所有智能分享卡片
	 */
	public List<CardVO> loadPresetPublishInfos(String path) throws AbstractIntegratedException, SQLException {
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, CG.FNAME AS PATHTEXT, C.FID AS CARDID, C.FCARDDESC, C.FIMAGEPATH, P.FCREATETIME, P.FUPDATETIME,")
				.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, P.FCREATORID, P.FSPACEID")
				.append(" FROM T_ABI_PUBLISH P")
				.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
				.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO C ON C.FPUBLISHID = P.FID")
				.append(" LEFT JOIN T_ABI_PUBLISH_GROUP CG ON CG.FID = P.FPATH")
				.append(" WHERE P.FTYPE=? AND P.FOWNERID=? AND P.FPATH= ?")
				.append(" ORDER BY P.FNAME DESC");
		// Type 5 preset-owned rows in one group, ordered by name descending rather than by time.
		Object[] params = new Object[] { "5", IntegratedHelper.getPresetUserId(), path };
		List<CardVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> listVO = new ArrayList<CardVO>();
				CardVO vo = null; 
				while(rs.next()) {
					// Same duplicate handling as loadPublishInfos: one CardVO per distinct FID.
					for (CardVO existVO : listVO) {
						if (rs.getString("FID").equals(existVO.getId())) {
							vo = existVO;
							break;
						}
					}
					readCardVoFromDB(vo, listVO, rs);
				}
				return listVO;
			}
		});
		return listVO;
	}
	
	/**
	 * 加载当前空间下智能分享卡片目录
	 */
	public List<CardGroupVO> loadGroups(String spaceId) throws SQLException, AbstractIntegratedException {
		// Reads the group table alone, so groups of the space are listed even when no publish row
		// uses them.
		String sql = "SELECT FID, FNAME, FSPACEID FROM T_ABI_PUBLISH_GROUP where FSPACEID=? ORDER BY FCREATETIME";
		Object[] params = new Object[] { spaceId };
		return dbExecutor.query(sql, params, new ResultHandler<List<CardGroupVO>>() {
			@Override
			public List<CardGroupVO> handle(ResultSet rs) throws SQLException {
				ArrayList<CardGroupVO> groups = new ArrayList<>();
				while(rs.next()) {
					CardGroupVO po = new CardGroupVO();
					po.setId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					po.setSpaceId(rs.getString("FSPACEID"));
					
					groups.add(po);
				}
				return groups;
			}
		});
	}
	
	/**
	 * 加载全部的智能分享卡片目录
	 */
	public void loadAllGroups(boolean excludeEmpty, List<CardGroupVO> groupVOs, List<CardGroupVO> userGroupVOs) throws AbstractIntegratedException, SQLException {
		// Results go into the two caller-supplied lists instead of a return value; both must be
		// non-null and modifiable.
		StringBuilder sqlSb = new StringBuilder();
		sqlSb.append("SELECT FID, FNAME, FUSERID FROM T_ABI_PUBLISH_GROUP ");
		// With excludeEmpty, only groups used as FPATH by some publish row, of any type, are kept.
		if(excludeEmpty) {
			sqlSb.append(" WHERE FID IN (SELECT FPATH FROM T_ABI_PUBLISH) ");
		}
		sqlSb.append(" ORDER BY FCREATETIME ");
		
		// 查询全局的，因此可以不需要添加userId参数
		String presetUserId = IntegratedHelper.getPresetUserId();
		// The handler returns null and the query result is ignored; the lists are filled as a side
		// effect.
		dbExecutor.query(sqlSb.toString(), new Object[0], new ResultHandler<List<CardGroupVO>>() {
			@Override
			public List<CardGroupVO> handle(ResultSet rs) throws SQLException {
				while(rs.next()) {
					CardGroupVO po = new CardGroupVO();
					po.setId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					
					// Groups owned by the preset user go to groupVOs flagged preset; all others go
					// to userGroupVOs.
					if(presetUserId.equals(rs.getString("FUSERID"))) {
						po.setPreset(true);
						groupVOs.add(po);
					} else {
						po.setPreset(false);
						userGroupVOs.add(po);
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * 加载当前用户的智能分享卡片目录
	 * 
	 * @param userId
	 * @param showDSBCard
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<CardGroupVO> loadGroups(String userId, boolean showDSBCard) throws SQLException, AbstractIntegratedException {
		String sqlQuestion = "";
		// Without DSB cards, only subject and bill sources are kept; the fragment has no
		// parameter.
		if(!showDSBCard) {
			sqlQuestion = "AND (P.FSOURCE = 'subject' or P.FSOURCE = 'bill') ";
		}
		
		// The source fragment sits in the join condition; because the WHERE on TP.FUSERID drops
		// rows whose group did not join, publish rows of other sources are still excluded.
		String sql = "SELECT TP.FID, TP.FNAME FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_PUBLISH_GROUP TP ON TP.FID = P.FPATH "+sqlQuestion+" WHERE TP.FUSERID=? ORDER BY TP.FCREATETIME";
		Object[] params = new Object[] { userId };
		return dbExecutor.query(sql, params, new ResultHandler<List<CardGroupVO>>() {
			@Override
			public List<CardGroupVO> handle(ResultSet rs) throws SQLException {
				ArrayList<CardGroupVO> groups = new ArrayList<>();
				while(rs.next()) {
					CardGroupVO po = new CardGroupVO();
					po.setId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					
					groups.add(po);
				}
				return groups;
			}
		});
	}
	
	/**
	 * 加载预置后台梳理单卡片目录
	 */
	public List<CardGroupVO> loadPresetGroups() throws SQLException, AbstractIntegratedException {
		// Groups owned by the preset user, by name, each flagged as preset; empty groups are
		// included since no publish join is made.
		String sql = "SELECT FID, FNAME FROM T_ABI_PUBLISH_GROUP where FUSERID=? ORDER BY FNAME";
		Object[] params = new Object[] { IntegratedHelper.getPresetUserId() };
		return dbExecutor.query(sql, params, new ResultHandler<List<CardGroupVO>>() {
			@Override
			public List<CardGroupVO> handle(ResultSet rs) throws SQLException {
				ArrayList<CardGroupVO> groups = new ArrayList<>();
				while(rs.next()) {
					CardGroupVO po = new CardGroupVO();
					po.setId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					po.setPreset(true);
					groups.add(po);
				}
				return groups;
			}
		});
	}
	
	/**
	 * 加载预置后台梳理单卡片目录
	 * 
	 * @param showDSBCard
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<CardGroupVO> loadPresetGroups(boolean showDSBCard) throws SQLException, AbstractIntegratedException {
		String sqlQuestion = "";
		if(!showDSBCard) {
			sqlQuestion = "AND (P.FSOURCE = 'subject' or P.FSOURCE = 'bill') ";
		}
		// DISTINCT keeps each preset group once even when many publish rows use it; the source
		// fragment works through the join as in loadGroups.
		String sql = "SELECT DISTINCT TP.FID, TP.FNAME FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_PUBLISH_GROUP TP ON TP.FID = P.FPATH "+sqlQuestion+" WHERE TP.FUSERID=? ORDER BY TP.FNAME";
		Object[] params = new Object[] { IntegratedHelper.getPresetUserId() };
		return dbExecutor.query(sql, params, new ResultHandler<List<CardGroupVO>>() {
			@Override
			public List<CardGroupVO> handle(ResultSet rs) throws SQLException {
				ArrayList<CardGroupVO> groups = new ArrayList<>();
				while(rs.next()) {
					CardGroupVO po = new CardGroupVO();
					po.setId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					po.setPreset(true);
					groups.add(po);
				}
				return groups;
			}
		});
	}
	
	/**
	 * 保存智能分享卡片分组
	 */
	public void saveGroup(CardGroupPO po) throws SQLException, AbstractIntegratedException {
		String sql = "INSERT INTO T_ABI_PUBLISH_GROUP (FID, FNAME, FUSERID, FCREATETIME, FUPDATETIME, FSPACEID) VALUES (?,?,?,?,?,?)";
		Object[] params = new Object[6];
		// The group id is supplied by the caller, not generated here.
		params[0] = po.getfId();
		params[1] = po.getName();
		params[2] = po.getUserId();
		// Create and update time are both set to the current time.
		params[3] = new Timestamp(new Date().getTime());
		params[4] = new Timestamp(new Date().getTime());
		params[5] = po.getSpaceId();
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 查询该空间下的目录是否已经存在
	 */
	public boolean isGroupNameExist(String spaceId, String cardGroupId, String cardGroupName) throws SQLException, AbstractIntegratedException {
		String sql = "SELECT FID, FNAME FROM T_ABI_PUBLISH_GROUP where FSPACEID=? AND FNAME=? ";
		Object[] params = null;
		// With a non-blank group id the check excludes that group, for renaming. Example: renaming
		// g1 to Sales in space s returns true only if another group in s is already named Sales.
		if(cardGroupId !=null && !"".equals(cardGroupId.trim())) {
			sql = sql + " and FID != ?";
			params = new Object[] { spaceId, cardGroupName, cardGroupId };
		} else {
			params = new Object[] { spaceId, cardGroupName };
		}
		return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				// true when at least one row matches.
				return rs.next();
			}
		});
	}
	
	/**
	 * 更新智能分享卡片分组
	 */
	public void updateGroup(CardGroupPO po) throws SQLException, AbstractIntegratedException {
		String sql = "UPDATE T_ABI_PUBLISH_GROUP set FNAME=?, FUPDATETIME=? WHERE FID=?";
		// Only the name and update time change; owner and space stay as stored.
		Object[] params = new Object[] { po.getName(), new Timestamp(new Date().getTime()), po.getfId() };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 删除智能分享卡片分组
	 */
	public void deleteGroup(String id) throws SQLException, AbstractIntegratedException {
		// Deletes only the group row; publish rows whose FPATH points to it are not changed.
		String sql = "DELETE FROM T_ABI_PUBLISH_GROUP WHERE FID=?";
		Object[] params = new Object[] { id };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 判断智能分享卡片分组是否为空
	 * 
	 * @param cardGroupId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean isGroupEmpty(String cardGroupId) throws AbstractIntegratedException, SQLException {
		// Only type 5 publish rows count; rows of other types in the group do not make it
		// non-empty.
		String sql = "select P.FID FROM T_ABI_PUBLISH P WHERE P.FTYPE=? AND P.FPATH= ? ";
		Object[] params = new Object[2];
		params[0] = "5";
		params[1] = cardGroupId;

		return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				// true when no such row exists.
				return !(rs.next());
			}
		});
	}
	
	/**
	 * 根据卡片目录Id查询卡片目录名字
	 * 
	 * @param fId
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public CardGroupPO loadGroupByIdForExport(String fId) throws SQLException, AbstractIntegratedException {
		String sql = "SELECT FID, FNAME,FUSERID FROM T_ABI_PUBLISH_GROUP where FID=?";
		Object[] params = new Object[] { fId };
		return dbExecutor.query(sql, params, new ResultHandler<CardGroupPO>() {
			@Override
			public CardGroupPO handle(ResultSet rs) throws SQLException {
				// null when no group has this id.
				if(rs.next()) {
					CardGroupPO po = new CardGroupPO();
					po.setfId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					po.setUserId(rs.getString("FUSERID"));
					return po;
				}
				return null;
			}
		});
	}
	
	/**
	 * 当多个张卡片放到一个分组时，根据多个分组Id查询多个名字
	 */
	public Map<String, Object> loadGroupByIdsForExport(Set<String> pathList) throws SQLException, AbstractIntegratedException {
		String sql = "SELECT FID, FNAME,FUSERID FROM T_ABI_PUBLISH_GROUP where FID IN ";
		// A null or empty set returns null rather than an empty map, and no query runs.
		if(pathList != null && pathList.size() != 0) {
			sql = SqlUtil.appendInCondition(sql, pathList.size());
			return dbExecutor.query(sql, pathList.toArray(), new ResultHandler<Map<String, Object>>() {
				@Override
				public Map<String, Object> handle(ResultSet rs) throws SQLException {
					Map<String, Object> pathToPOMap = new HashMap<String, Object>(8);
					while(rs.next()) {
						CardGroupPO po = new CardGroupPO();
						po.setfId(rs.getString("FID"));
						po.setName(rs.getString("FNAME"));
						po.setUserId(rs.getString("FUSERID"));
						// Keyed by group FID for lookup by the caller's path ids.
						pathToPOMap.put(rs.getString("FID"), po);
					}
					return pathToPOMap;
				}
			});
		}
		return null;
	}
	
	/**
	 * 通过名字导入到同一目录时，根据卡片分组名字查询名字存在时的目录Id及名称
	 * 
	 * @param spaceId
	 * @param groupName
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public CardGroupPO loadGroupByName(String spaceId, String groupName) throws SQLException, AbstractIntegratedException {
		String sql = "SELECT FID, FNAME FROM T_ABI_PUBLISH_GROUP where FSPACEID=? and FNAME=?";
		Object[] params = new Object[] { spaceId, groupName };
		return dbExecutor.query(sql, params, new ResultHandler<CardGroupPO>() {
			@Override
			public CardGroupPO handle(ResultSet rs) throws SQLException {
				if(rs.next()) {
					CardGroupPO po = new CardGroupPO();
					po.setfId(rs.getString("FID"));
					po.setName(rs.getString("FNAME"));
					// The space id is copied from the argument, since it is not selected.
					po.setSpaceId(spaceId);
					return po;
				}
				return null;
			}
		});
	}
	
	/**
	 * 根据目录名字、卡片名字查询卡片Id
	 */
	public String loadPublishId(String cardGroupName, String cardName, String userId, int type) throws AbstractIntegratedException, SQLException {
		// The card is found through its group's name, its own name, the group's owner and the
		// type; when several match only the first row is used.
		String sql = "SELECT PUB.FID FROM T_ABI_PUBLISH PUB " 
				+ " LEFT JOIN T_ABI_PUBLISH_GROUP CARDGROUP ON PUB.FPATH = CARDGROUP.FID"
				+ "  WHERE CARDGROUP.FNAME=? AND PUB.FNAME = ? AND CARDGROUP.FUSERID=? AND PUB.FTYPE=?";
		// The type is bound as a string, like the "5" literals elsewhere.
		Object[] params = new Object[] { cardGroupName, cardName, userId, String.valueOf(type) };
		return dbExecutor.query(sql, params, new ResultHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if(rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
	}
	
	/**
	 * 加载所有具有权限的卡片
	 * 
	 * @param cardName
	 * @param userId
	 * @param roleIds
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<CardVO> loadAllPermCardBaseInfoByCardName(String cardName, String userId, Set<String> roleIds) throws AbstractIntegratedException, SQLException {
		// One placeholder per role; with no roles the role branch reduces to the owner test.
		String sqlInQuestion = "null";
		if(roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			for(int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		
		String publishIdStr = "";
		List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, 5, null);
		if (CollectionUtils.isNotEmpty(publishIds)) {
			publishIdStr = SqlUtil.appendInCondition("", publishIds.size());
		}

		
		// Each branch also accepts rows the user owns (OR PUB.FOWNERID = ?), so the user's own
		// cards are always included alongside shared ones.
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT ")
				.append(" PUB.FID, ")
				.append(" PUB.FNAME, ")
				.append(" CARDINFO.FID AS CARDID, ")
				.append(" CARDINFO.FCARDDESC, ")
				.append(" CARDINFO.FIMAGEPATH ")
				.append(" FROM T_ABI_PUBLISH PUB ")
				.append(" LEFT JOIN T_ABI_PUBLISH_CARDINFO CARDINFO ON CARDINFO.FPUBLISHID = PUB.FID")
		.append(" WHERE PUB.FID IN")
		.append(" ( SELECT PUB.FID")
		.append(" FROM T_ABI_PUBLISH PUB")
		.append(" LEFT JOIN T_ABI_PERMPUBLISH PERM ON PERM.FPUBLISHID = PUB.FID")
		.append(" WHERE ((PERM.FVIEWERID=? AND PERM.FTYPE='0')")
		.append(" OR PUB.FOWNERID = ?) AND PUB.FTYPE='5')")
		.append(" OR PUB.FID IN ")
		.append(" (SELECT PUB.FID")
		.append(" FROM T_ABI_PUBLISH PUB")
		.append(" LEFT JOIN T_ABI_PERMPUBLISH PERM ON PERM.FPUBLISHID = PUB.FID")
		.append(" WHERE ((PERM.FVIEWERID IN(").append(sqlInQuestion).append(") AND PERM.FTYPE='1')")
		.append(" OR PUB.FOWNERID = ?) AND PUB.FTYPE='5')");
		
		// Label branch only when label ids exist; it ends with an owner placeholder like the other
		// two branches.
		if (CollectionUtils.isNotEmpty(publishIds)) {
			sqlSelect.append(	   " OR PUB.FID IN ")
									.append(" (SELECT PUB.FID")
									.append(" FROM T_ABI_PUBLISH PUB")
									.append(" LEFT JOIN T_ABI_PERMPUBLISH PERM ON PERM.FPUBLISHID = PUB.FID")
									.append(" WHERE ((PERM.FPUBLISHID IN ").append(publishIdStr).append(" AND PERM.FTYPE='4')")
									.append(" OR PUB.FOWNERID = ?) AND PUB.FTYPE='5')");
		}
		// Order: user as viewer, user as owner, roles, user as owner, then [label ids, user as
		// owner] for the optional branch.
		ArrayList<Object> queryValue = new ArrayList<Object>();
		queryValue.add(userId);
		queryValue.add(userId);
		if(CollectionUtils.isNotEmpty(roleIds)) {
			queryValue.addAll(roleIds);
		}
		queryValue.add(userId);
		if(CollectionUtils.isNotEmpty(publishIds)) {
			queryValue.addAll(publishIds);
			queryValue.add(userId);
		}
		return dbExecutor.query(sqlSelect.toString(), queryValue.toArray(), new ResultHandler<List<CardVO>>() {
			@Override
			public List<CardVO> handle(ResultSet rs) throws SQLException {
				List<CardVO> cardVOs = new ArrayList<CardVO>();
				while(rs.next()) {
					String name = rs.getString("FNAME");
					// Name filtering happens in Java with String.contains, which is
					// case-sensitive: "Sales" matches "Q1 Sales" but not "q1 sales". cardName must
					// not be null once a row has a name.
					if (name != null && name.contains(cardName)) {
						CardVO cardVO = null;
						cardVO = new CardVO();
						cardVO.setId(rs.getString("FID"));
						cardVO.setName(name);
						cardVO.setCardDesc(rs.getString("FCARDDESC"));
						cardVO.setImagePath(rs.getString("FIMAGEPATH"));
						cardVO.setCardInfoId(rs.getString("CARDID"));
						cardVOs.add(cardVO);
					}
				}
				return cardVOs;
			}
		});
	}
	
	/**
	 * 清除所有空目录
	 */
	public void cleanEmptyGroupByUserId(String userId) throws AbstractIntegratedException, SQLException {
		// Deletes the user's groups that no type '5' publish row owned by the same user refers to;
		// the outer IN re-selects ids from the group table.
		String sql = "DELETE FROM T_ABI_PUBLISH_GROUP WHERE FID IN(SELECT FID FROM T_ABI_PUBLISH_GROUP WHERE FUSERID=? "
				+ "AND FID NOT IN(SELECT FPATH FROM T_ABI_PUBLISH WHERE FOWNERID=? AND FTYPE='5'))";
		Object[] params = new Object[] { userId, userId };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 根据卡片目录id查询卡片目录对象
	 */
	public CardGroupPO selectGroupById(String groupId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FUSERID, FSPACEID, FCREATETIME, FUPDATETIME FROM T_ABI_PUBLISH_GROUP WHERE FID = ?";
		return dbExecutor.query(sql, new Object[]{ groupId }, new ResultHandler<CardGroupPO>() {
			@Override
			public CardGroupPO handle(ResultSet rs) throws SQLException {
				// null when no group has this id; otherwise the row is mapped by readResultSet.
				return rs.next() ? readResultSet(rs) : null;
			}
		});
	}
	
	/**
	 * 查询卡片目录对象列表
	 * 
	 * @param groupIds 目录id列表
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<CardGroupPO> selectGroupByIds(List<String> groupIds) throws AbstractIntegratedException, SQLException {
		// An empty or null list returns an empty list at once, so no IN condition with zero
		// entries is built.
		if(CollectionUtils.isEmpty(groupIds)) {
			return Collections.emptyList();
		}
		// The condition builder is sized to the id count, and the ids are bound in list order.
		InSqlConditionBuilder conditionBuilder = new InSqlConditionBuilder(groupIds.size());
		String sql = "SELECT FID, FNAME, FUSERID, FSPACEID, FCREATETIME, FUPDATETIME FROM T_ABI_PUBLISH_GROUP WHERE " + conditionBuilder.build("FID");
		return dbExecutor.query(sql, groupIds.toArray(), new ResultHandler<List<CardGroupPO>>() {
			@Override
			public List<CardGroupPO> handle(ResultSet rs) throws SQLException {
				List<CardGroupPO> res = new ArrayList<CardGroupPO>(16);
				while(rs.next()) {
					res.add(readResultSet(rs));
				}
				return res;
			}
		});
	}
	
	/**
	 * 根据数据库表生成卡片目录对象
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public CardGroupPO readResultSet(ResultSet rs) throws SQLException {
		// Expects FID, FNAME, FUSERID, FSPACEID, FCREATETIME and FUPDATETIME in the current row;
		// both group select methods choose those columns for this reason.
		CardGroupPO cardGroupPO = new CardGroupPO();
		cardGroupPO.setfId(rs.getString("FID"));
		cardGroupPO.setName(rs.getString("FNAME"));
		cardGroupPO.setUserId(rs.getString("FUSERID"));
		cardGroupPO.setSpaceId(rs.getString("FSPACEID"));
		cardGroupPO.setCreateTime(rs.getDate("FCREATETIME"));
		cardGroupPO.setUpdateTime(rs.getDate("FUPDATETIME"));
		return cardGroupPO;
	}
	
	/**
	 * 根据空间id删除卡片目录
	 */
	public void deleteGroupBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
		// Removes every group of the space; publish and card info rows are not touched.
		dbExecutor.execute("DELETE FROM T_ABI_PUBLISH_GROUP WHERE FSPACEID = ?", new Object[]{spaceId});
	}
	
	
}
