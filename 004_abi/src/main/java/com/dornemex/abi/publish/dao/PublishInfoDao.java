/*
 * Reads and writes publish records in T_ABI_PUBLISH, together with the permission, folder-label,
 * push, email, schedule and file-resource tables that join to them, through the injected
 * IDBExecutor. Most methods build a SQL string with positional placeholders and fill an Object
 * array in exactly the order those placeholders appear. Each then passes an anonymous
 * ResultHandler that walks the ResultSet into PublishPO, FileResourceVO, ScheduleExecuteVO or
 * OperPermissionVO objects, or into ids, maps or booleans. Folder-permission checks chain lookups:
 * checkPublishPermFromPermLabel first calls loadPublishSceneType and loadPermLabelIds, and
 * loadPublishIdFromPermLabel first calls loadAvailablePermLabelId. The collector methods fill
 * sets, maps and lists that the caller passes in, and their handlers return null.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.Messages;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.common.strategy.publishmenu.IPublishMenuStrategy;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.publish.model.OperPermissionVO;
import com.dornemex.abi.publish.model.PublishInfoVO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the executor, so every call reads or writes the database directly and no
 * result is cached between calls.
 */
public class PublishInfoDao {

	/**
	 * Runs each statement; query hands the ResultSet to the supplied handler, and the handler's
	 * return value is the typed result that the calling method returns.
	 */
	private IDBExecutor dbExecutor;

	/**
	 * The executor is stored as given, and every method in the class delegates to it.
	 */
	public PublishInfoDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * 删除发布信息
	 * 
	 * @param infoId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void deletePublishInfo(String infoId) throws AbstractIntegratedException, SQLException {
		// 删除发布信息
		Object[] params = new Object[] { infoId };
		// With a single bound id, the IN clause acts as an equality test. Only the one publish row
		// is deleted; permission, push or label rows that reference it are not touched by this
		// statement.
		String sqlDelPublish = "DELETE FROM T_ABI_PUBLISH WHERE FID in (?)";
		dbExecutor.execute(sqlDelPublish, params);
	}

	public PublishPO getPublishInfoByInfoId(String infoId) throws AbstractIntegratedException, SQLException {
		// The column list is exactly what readPublishPO reads, including FLASTBIZTAG, FSPACEID,
		// FMODIFIERID and FOWNERID. If a column is dropped here, readPublishPO will throw when it
		// asks for that column by name.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH,FLASTBIZTAG,FSPACEID,FMODIFIERID,FOWNERID FROM T_ABI_PUBLISH WHERE FID = ?";
		return dbExecutor.query(sql, new Object[] { infoId }, new ResultHandler<PublishPO>() {

			@Override
			public PublishPO handle(ResultSet rs) throws SQLException {
				// Only the first row is mapped, which is enough because the id is unique. When no
				// record has this id, the method returns null rather than an empty object.
				if (rs.next()) {
					return readPublishPO(rs);
				} else
					return null;
			}

		});

	}

	/**
	 * Maps the current row of a full-column query into a PublishPO, so the caller must already
	 * have advanced the cursor with next(). FSOURCE becomes an enum only when it is non-blank. A
	 * null or whitespace-only source leaves the source type unset, while a name that
	 * PublishSourceEnum does not define makes valueOf throw IllegalArgumentException out of the
	 * handler.
	 */
	private PublishPO readPublishPO(ResultSet rs) throws SQLException {
		PublishPO publishInfo = new PublishPO();
		publishInfo.setId(rs.getString("FID"));
		publishInfo.setName(rs.getString("FNAME"));
		// JDBC getInt returns 0 for SQL NULL, so a row without FTYPE reads as type 0; in the same
		// way getBoolean turns a NULL FANALYSIS or FCARRYDATA into false.
		publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
		String source = rs.getString("FSOURCE");
		if (source != null && !"".equals(source.trim()))
			publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
		publishInfo.setTagId(rs.getString("FTAGID"));
		publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
		publishInfo.setPath(rs.getString("FPATH"));
		publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
		publishInfo.setCreatorId(rs.getString("FCREATORID"));
		publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
		publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
		publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
		// The record counts as preset when its creator equals the preset user id. Because the
		// preset id is the receiver of equals, a null FCREATORID simply gives false.
		publishInfo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
		publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
		publishInfo.setLastBiztag(rs.getString("FLASTBIZTAG"));
		publishInfo.setSpaceId(rs.getString("FSPACEID"));
		publishInfo.setModifierId(rs.getString("FMODIFIERID"));
		publishInfo.setOwnerId(rs.getString("FOWNERID"));
		return publishInfo;
	}

	/**
	 * Loads several records by id, then keeps only those whose creator equals userId.
	 * Objects.equals is used, so a null userId keeps only rows whose FCREATORID is also null.
	 */
	public List<PublishPO> getBatchPublishInfoByInfoId(final List<String> infoIdList, String userId)
			throws AbstractIntegratedException, SQLException {

		// The IN list is left open here; the loop below appends one placeholder per id and the
		// closing parenthesis is added after it.
		final StringBuilder sql = new StringBuilder("SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH, FLASTBIZTAG, FSPACEID, FMODIFIERID, FOWNERID FROM T_ABI_PUBLISH WHERE FID in (");

		Object params[] = new Object[infoIdList.size()];

		for (int i = 0; i < infoIdList.size(); i++) {
			params[i] = infoIdList.get(i);

			// Every placeholder except the last is followed by a comma. For ids [a, b, c] the
			// clause becomes "FID in (?,?,? )" with params {a, b, c}.
			sql.append(i != infoIdList.size() - 1 ? "?," : "?");
		}

		sql.append(" )");

		return dbExecutor.query(sql.toString(), params, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {

				// The list is sized to the number of requested ids, which is the most rows the
				// query can return when those ids are distinct.
				List<PublishPO> publishPOList = new ArrayList<PublishPO>(infoIdList.size());
				while (rs.next()) {

					PublishPO publishInfo = readPublishPO(rs);
					// 按userId过滤，只保留该用户创建的发布信息
					if (Objects.equals(userId, publishInfo.getCreatorId())) {
						publishPOList.add(publishInfo);
					}
				}
				return publishPOList;

			}
		});

	}

	/**
	 * Unlike getBatchPublishInfoByInfoId, no creator filter is applied. A null or empty list
	 * returns a new mutable empty list without running any query.
	 */
	public List<PublishPO> getPublishInfoByInfoIds(List<String> infoIds) throws AbstractIntegratedException, SQLException {
		if (infoIds == null || infoIds.size() == 0)
			return new ArrayList<PublishPO>();
		// Builds one placeholder per id; for example, three ids give "?,?,?". This is what lets
		// the id list be bound directly afterwards.
		String sqlInId = getListParamStrInSQL(infoIds);

		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH,FLASTBIZTAG,FSPACEID,FMODIFIERID,FOWNERID FROM T_ABI_PUBLISH WHERE FID IN (" + sqlInId + ")";

		// The ids are copied into an Object list so that toArray produces the Object[] the
		// executor expects, in the same order as the placeholders.
		List<Object> queryValue = new ArrayList<Object>();
		queryValue.addAll(infoIds);

		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {

					PublishPO publishInfo = readPublishPO(rs);

					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});

	}

	/**
	 * 加载所有发布路径
	 * 
	 * @param userId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<String> loadAllPublishPath(String userId, int type) throws AbstractIntegratedException, SQLException {
		// DISTINCT collapses records that share a path, so each path appears once. The type is
		// bound as a string, matching how FTYPE is compared everywhere else in this class.
		String sql = "SELECT DISTINCT FPATH FROM T_ABI_PUBLISH WHERE FCREATORID=? and FTYPE=?";
		return dbExecutor.query(sql, new Object[] { userId, String.valueOf(type) }, new ResultHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> paths = new ArrayList<String>(10);

				while (rs.next()) {
					paths.add(rs.getString("FPATH"));
				}
				return paths;
			}
		});
	}

	/**
	 * 
	 * @param updateType
	 *            更新类型，决定需要更新的字段
	 * @param publishInfo
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	@SuppressWarnings("squid:RedundantThrowsDeclarationCheck")
	public void updatePublishInfo(int updateType, PublishPO publishInfo) throws AbstractIntegratedException, SQLException {
		List<Object> paramList = new ArrayList<Object>();
		// FANALYSIS is written for every updateType. Any updateType not listed in the switch
		// updates only that column, plus the WHERE on the id.
		StringBuilder sqlUpdate = new StringBuilder("UPDATE T_ABI_PUBLISH SET FANALYSIS=? ");
		paramList.add(publishInfo.isCanAnalysis());
		// Inside each case the SQL fragment and its parameter are appended as a pair. A new column
		// must be added to both, in the same position, or the values bind to the wrong
		// placeholders.
		switch (updateType) {
		case 0:
			sqlUpdate.append(", FSCHEMAID = ? ");
			paramList.add(publishInfo.getSchemaId());
			sqlUpdate.append(",FNAME=? ");
			paramList.add(publishInfo.getName());
			break;
		case 1:
			sqlUpdate.append(", FSCHEMAID = ? ");
			paramList.add(publishInfo.getSchemaId());
			sqlUpdate.append(",FPATH=? ");
			paramList.add(publishInfo.getPath());
			break;
		// Case 6 has no break, so after adding FSCHEMAID it runs on into case 7. Type 6 therefore
		// sets schema, name and path, while type 7 sets only name and path.
		case 6:
			sqlUpdate.append(", FSCHEMAID = ? ");
			paramList.add(publishInfo.getSchemaId());
			// 继续更新名称和路径
		case 7:
			sqlUpdate.append(",FNAME=? ");
			paramList.add(publishInfo.getName());
			sqlUpdate.append(",FPATH=? ");
			paramList.add(publishInfo.getPath());
			break;
		case 8:
			sqlUpdate.append(", FSCHEMAID = ? ");
			paramList.add(publishInfo.getSchemaId());
			sqlUpdate.append(",FNAME=? ");
			paramList.add(publishInfo.getName());
			sqlUpdate.append(",FPATH=? ");
			paramList.add(publishInfo.getPath());
			sqlUpdate.append(",FCARRYDATA=? ");
			paramList.add(publishInfo.isCarryData());
			// The parent full path is written only when it is non-empty, so an empty value keeps
			// the stored chain instead of clearing it.
			if (StringUtils.isNotEmpty(publishInfo.getParentPublishIdFullPath())) {
				sqlUpdate.append(",FPARENTPUBIDFULLPATH=? ");
				paramList.add(publishInfo.getParentPublishIdFullPath());
			}
			sqlUpdate.append(", FLASTBIZTAG = ? ");
			paramList.add(publishInfo.getLastBiztag());
			break;
		// Type 10 changes only the creation time, next to the FANALYSIS write that every type
		// gets.
		case 10:
			sqlUpdate.append(",FCREATETIME=? ");
			paramList.add(publishInfo.getCreateTime());
			break;
		default:
			break;

		}
		// The id is appended last so that it binds to the final placeholder. For type 0 the params
		// are {canAnalysis, schemaId, name, id}.
		sqlUpdate.append(" WHERE FID=?");
		paramList.add(publishInfo.getId());
		dbExecutor.execute(sqlUpdate.toString(), paramList.toArray());

	}

	/**
	 * 更新发布的修改人
	 * 
	 * @param publishId
	 * @param userId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void updatePublishModifier(String publishId, String userId) throws AbstractIntegratedException, SQLException {
		// Wraps the single id in a list and delegates to the batch form, so both overloads run the
		// same statement shape.
		List<String> publishIds = new ArrayList<String>(10);
		publishIds.add(publishId);
		updatePublishModifier(publishIds, userId);
	}

	/**
	 * 批量更新修改者
	 * 
	 * @param publishIds
	 * @param userId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void updatePublishModifier(List<String> publishIds, String userId) throws AbstractIntegratedException, SQLException {
		// Returns before building any SQL when CollectionUtils.isEmpty reports the list empty, so
		// no statement with an empty IN group is ever sent.
		if (CollectionUtils.isEmpty(publishIds)) {
			return;
		}

		String sql = "UPDATE T_ABI_PUBLISH SET FUPDATETIME = ?, FMODIFIERID = ? WHERE FID IN ";
		// SqlUtil.appendInCondition is given the id count, and the ids are bound after the
		// timestamp and modifier. For ids [a, b] the params are {now, userId, a, b}.
		sql = SqlUtil.appendInCondition(sql, publishIds.size());

		List<Object> params = new ArrayList<Object>(10);
		// The update time comes from the application server's clock at call time, not from the
		// database clock.
		params.add(new Date());
		params.add(userId);
		params.addAll(publishIds);

		dbExecutor.execute(sql, params.toArray());
	}

	/**
	 * Updates only the schema-specific timestamp and modifier columns. FUPDATETIME and FMODIFIERID
	 * stay as they were, so schema edits and record edits are tracked separately.
	 */
	public void updatePublishSchemaModifier(String publishId, String userId) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUBLISH SET FSCHEMAUPDATETIME = ?, FSCHEMAMODIFIERID = ? WHERE FID = ? ";
		List<Object> params = new ArrayList<Object>(3);
		params.add(new Date());
		params.add(userId);
		params.add(publishId);

		dbExecutor.execute(sql, params.toArray());
	}

	/**
	 * 添加
	 * 
	 * @param publishInfo
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void savePublishInfo(PublishPO publishInfo) throws AbstractIntegratedException, SQLException {
		// The statement has nineteen columns and nineteen placeholders. The params array below
		// advances its index once per column, so the assignments must follow the column order
		// exactly.
		String sqlPublish = "INSERT INTO T_ABI_PUBLISH (FID,FTYPE,FSOURCE,FNAME,FPATH,FANALYSIS,FTAGID,FCREATORID,FCREATETIME,FUPDATETIME,FSCHEMAID,FCARRYDATA,FPARENTPUBIDFULLPATH,FLASTBIZTAG,FMODIFIERID,FSPACEID,FOWNERID,FSCHEMAUPDATETIME,FSCHEMAMODIFIERID)" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Object[] params = new Object[19];
		int i = 0;
		params[i++] = publishInfo.getId();
		params[i++] = publishInfo.getPublishTargetType();
		// A missing source type is stored as the empty string. readPublishPO skips blank sources,
		// so such a record reads back with its source unset.
		params[i++] = publishInfo.getPublishSourceType() != null ? publishInfo.getPublishSourceType().name() : "";
		params[i++] = publishInfo.getName();
		params[i++] = publishInfo.getPath();
		params[i++] = publishInfo.isCanAnalysis();
		params[i++] = publishInfo.getTagId();
		params[i++] = publishInfo.getCreatorId();
		// A missing create or update time defaults to the current time, so an inserted row never
		// has these columns null.
		params[i++] = publishInfo.getCreateTime() == null ? new Date() : publishInfo.getCreateTime();
		params[i++] = publishInfo.getUpdateTime() == null ? new Date() : publishInfo.getUpdateTime();
		// An empty schema id is stored as a single space rather than as empty or null. Readers of
		// FSCHEMAID will therefore see " " for records without a schema.
		params[i++] = StringUtils.isEmpty(publishInfo.getSchemaId()) ? " " : publishInfo.getSchemaId();
		params[i++] = publishInfo.isCarryData();
		params[i++] = publishInfo.getParentPublishIdFullPath();
		params[i++] = publishInfo.getLastBiztag();
		params[i++] = publishInfo.getModifierId();
		params[i++] = publishInfo.getSpaceId();
		params[i++] = publishInfo.getOwnerId();
		// The schema update time defaults to now like the other timestamps. The schema modifier is
		// stored as given, so it may be null.
		params[i++] = publishInfo.getSchemaUpdateTime() == null ? new Date() : publishInfo.getSchemaUpdateTime();
		params[i++] = publishInfo.getSchemaModifierId();
		dbExecutor.execute(sqlPublish, params);
	}

	/**
	 * 获取同路径下档名称是否存在
	 * 
	 * @param publishInfo
	 * @param isSave
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean checkSameSourceNameExist(PublishPO publishInfo, String bizTag, boolean isSave) throws AbstractIntegratedException, SQLException {
		// Checks whether another record with the same type, name, space and tag already exists at
		// the target location. When isSave is true any match counts; when it is false the record's
		// own id is excluded, so an edited record does not collide with itself.
		int type = publishInfo.getPublishTargetType();
		String name = publishInfo.getName();
		String path = publishInfo.getPath();
		String spaceId = publishInfo.getSpaceId();
		String id = publishInfo.getId();

		// A blank space id falls back to the current user's id from UserContext, so the check runs
		// in that user's space.
		if (StringUtils.isEmpty(spaceId)) {
			spaceId = UserContext.getCurrent().getUserId();
		}
		String sqlCheck = "SELECT 1 FROM T_ABI_PUBLISH WHERE FTYPE=? AND FNAME=? AND FSPACEID=? AND FTAGID=? ";

		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(type));
		params.add(name);
		params.add(spaceId);
		// The tag filter uses the bizTag argument, not publishInfo.getTagId(), so callers choose
		// which tag the name must be unique within.
		params.add(bizTag);

		boolean isCosmicAppMenu = false;
		// Only type 0 asks the registered IPublishMenuStrategy. The strategy gets the SQL, the
		// path and the params list. A non-empty returned SQL replaces the statement and drops the
		// plain FPATH filter.
		if (0 == type) {
			IPublishMenuStrategy strategy = CustomStrategyRegistrar.getStrategy(IPublishMenuStrategy.class);
			if (strategy != null) {
				String newSql = strategy.appendMenuPath(sqlCheck, path, params);
				if (StringUtils.isNotEmpty(newSql)) {
					sqlCheck = newSql;
					isCosmicAppMenu = true;
				}
			}
		}

		// Without a strategy rewrite, the plain FPATH equality is added. Its parameter is added
		// right after, so the order of params keeps matching the order of the placeholders.
		if (!isCosmicAppMenu) {
			sqlCheck += " AND FPATH=?";
			params.add(path);
		}

		// The id exclusion comes last, after both the path variants, so its parameter is always
		// the final one bound.
		if (!isSave) {
			sqlCheck += " AND FID<>?";
			params.add(id);
		}

		// The cast unboxes the handler's Boolean. The result is true as soon as one matching row
		// exists.
		return (boolean) dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}

		});

	}

	/**
	 * 通过主题Id获取对应的发布Id
	 * 
	 * @param themeId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public List<String> getPublishIdBythemeId(String themeId) throws AbstractIntegratedException, SQLException {
		// Returns the ids of records tied to this theme through FTAGID, restricted to FTYPE '2';
		// the result is empty when none exist.
		final String sql = "select FID from T_ABI_PUBLISH where FTAGID=? and FTYPE='2'";
		Object[] param = new Object[] { themeId };
		List<String> publishIds = dbExecutor.query(sql, param, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<String>(10);
				while (rs.next()) {
					list.add(rs.getString("FID"));
				}
				return list;
			}
		});
		return publishIds;
	}

	/**
	 * 判断发布空间下的指定发布路径中是否存在发布信息
	 * 
	 * @param spaceId
	 * @param type
	 *            发布类型
	 * @param pathList
	 *            发布路径
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean hasPublishInfo(String spaceId, int type, List<String> pathList) throws AbstractIntegratedException, SQLException {
		// getListParamStrInSQL builds one placeholder per path. The params are then type, space
		// and the paths, in that order, to match the clause.
		String sqlInPath = getListParamStrInSQL(pathList);
		String sql = "SELECT FID FROM T_ABI_PUBLISH WHERE FTYPE=? AND FSPACEID=? AND FPATH IN (" + sqlInPath + ")";

		ArrayList<Object> queryValue = new ArrayList<Object>();
		queryValue.add(String.valueOf(type));
		queryValue.add(spaceId);
		queryValue.addAll(pathList);

		return (boolean) dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}

	/**
	 * 取个人/组织模式下的发布信息
	 * 
	 * @param spaceId
	 * @param tagId
	 * @param type
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadPublishInfosInSpace(String spaceId, String tagId, int type) throws SQLException, AbstractIntegratedException {
		// Selects a narrower set of columns than readPublishPO reads, so the mapping is done
		// inline. The space id is taken from the argument, and the preset flag, owner and modifier
		// stay unset.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH" + " FROM T_ABI_PUBLISH WHERE FTAGID = ? AND FTYPE = ? AND FSPACEID = ?";

		return dbExecutor.query(sql, new Object[] { tagId, String.valueOf(type), spaceId }, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					// FSPACEID is not selected, so the queried space id is copied onto every
					// result; every row matched that value anyway.
					publishInfo.setSpaceId(spaceId);

					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});

	}

	/**
	 * 取个人/组织模式下的发布信息
	 * 
	 * @param tagId
	 * @param type
	 * @param userId
	 *            登录人员
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadPublishInfos(String tagId, int type, String userId) throws SQLException, AbstractIntegratedException {
		// Filters on FOWNERID rather than the creator or the space. The results carry no space id
		// and no preset flag.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH" + " FROM T_ABI_PUBLISH WHERE FTAGID = ? AND FTYPE = ? AND FOWNERID = ?";

		return dbExecutor.query(sql, new Object[] { tagId, String.valueOf(type), userId }, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));

					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});

	}

	/**
	 * 取发布信息
	 * 
	 * @param tagId
	 *            发布主题ID
	 * @param spaceId
	 *            空间Id
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadPublishInfos(String tagId, String spaceId) throws SQLException, AbstractIntegratedException {

		// The WHERE clause uses whichever of tagId and spaceId is non-null. With both null the
		// statement has no WHERE and no parameters, so every publish record is loaded.
		String sqlSelect = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH,FMODIFIERID,FSPACEID FROM T_ABI_PUBLISH ";
		String sqlWhere = "";
		Object[] param = null;
		if ((tagId != null) && (spaceId != null)) {
			sqlWhere = " WHERE FTAGID = ? AND FSPACEID = ? ";
			param = new Object[] { tagId, spaceId };
		} else if (tagId != null) {
			sqlWhere = " WHERE FTAGID = ? ";
			param = new Object[] { tagId };
		} else if (spaceId != null) {
			sqlWhere = " WHERE FSPACEID = ? ";
			param = new Object[] { spaceId };
		}
		String sql = sqlSelect + sqlWhere;
		return dbExecutor.query(sql, param, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					// Unlike the two overloads above, this mapping also sets the preset flag, the
					// modifier and the space id read from the row.
					publishInfo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					publishInfo.setModifierId(rs.getString("FMODIFIERID"));
					publishInfo.setSpaceId(rs.getString("FSPACEID"));
					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});

	}

	/**
	 * An empty tag list returns the immutable Collections.emptyList, so callers must not add to
	 * what comes back on that path.
	 */
	public List<PublishPO> loadPublishInfos(List<String> tagIds, final String spaceId) throws SQLException, AbstractIntegratedException {
		if (CollectionUtils.isEmpty(tagIds))
			return Collections.emptyList();

		InSqlConditionBuilder builder = new InSqlConditionBuilder(tagIds.size());
		// InSqlConditionBuilder is sized to the number of tags and builds the FTAGID condition.
		// The tag ids are bound first and the space id last, matching the placeholder order.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH,FMODIFIERID" + " FROM T_ABI_PUBLISH " + " WHERE " + builder.build("FTAGID") + " AND FSPACEID = ? ";
		List<Object> params = new ArrayList<Object>(tagIds.size() + 1);
		params.addAll(tagIds);
		params.add(spaceId);

		// The list size is captured as a final local so the anonymous handler can use it, here
		// only as the initial list capacity.
		final int size = tagIds.size();
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(size);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					publishInfo.setModifierId(rs.getString("FMODIFIERID"));
					// FSPACEID is not selected, so the space id passed in is stamped onto each
					// result.
					publishInfo.setSpaceId(spaceId);
					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});
	}

	/**
	 * Searches across all spaces. An empty list returns the immutable empty list, and the results
	 * have no space id.
	 */
	public List<PublishPO> loadPublishInfos(List<String> tagIds) throws SQLException, AbstractIntegratedException {
		if (CollectionUtils.isEmpty(tagIds))
			return Collections.emptyList();

		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH,FMODIFIERID" + " FROM T_ABI_PUBLISH WHERE FTAGID IN ";
		sql = SqlUtil.appendInCondition(sql, tagIds.size());
		return dbExecutor.query(sql, tagIds.toArray(), new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					publishInfo.setModifierId(rs.getString("FMODIFIERID"));
					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});

	}

	/**
	 * Returns the first match or null. If duplicates exist, which row is returned depends on the
	 * database's row order.
	 */
	public PublishPO loadPublishInfo(int type, String name, String path, String spaceId, String tagId) throws AbstractIntegratedException, SQLException {

		String sqlCheck = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH " + "FROM T_ABI_PUBLISH WHERE FTYPE=? AND FNAME=? AND FPATH=? AND FSPACEID=? AND FTAGID=?";

		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(type));
		params.add(name);
		params.add(path);
		params.add(spaceId);
		params.add(tagId);

		return dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<PublishPO>() {
			@Override
			public PublishPO handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					PublishPO publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					return publishInfo;
				}
				return null;
			}
		});

	}

	/**
	 * 查询发布信息的Id
	 * 
	 * @param type
	 * @param name
	 * @param path
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public String loadPublishId(int type, String name, String path) throws AbstractIntegratedException, SQLException {
		// Does not filter by space, so a name taken in any space counts. isNameExist(type, name,
		// path) relies on this wider check.
		String sqlCheck = "SELECT FID FROM T_ABI_PUBLISH WHERE FTYPE=? AND FNAME=? AND FPATH=?";

		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(type));
		params.add(name);
		params.add(path);

		return dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
	}

	/**
	 * 查询发布信息ID，按类型、名称、路径、所属空间查
	 * 
	 * @param type
	 *            发布类型
	 * @param name
	 *            发布名称
	 * @param path
	 *            存储路径
	 * @param spaceId
	 *            所属空间
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public String loadPublishId(int type, String name, String path, String spaceId) throws AbstractIntegratedException, SQLException {
		// The space-scoped variant of the lookup; isNameExist(type, name, path, spaceId) returns
		// whether this finds an id.
		String sqlCheck = "SELECT FID FROM T_ABI_PUBLISH WHERE FTYPE=? AND FNAME=? AND FPATH=? AND FSPACEID=?";

		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(type));
		params.add(name);
		params.add(path);
		params.add(spaceId);

		return dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
	}

	/**
	 * 按类型、名称、路径、用户查发布记录（排除指定发布来源）
	 * 
	 * @param type
	 * @param name
	 * @param path
	 * @param publishSource
	 * @param userId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public String loadPublishId(int type, String name, String path, String publishSource, String userId) throws AbstractIntegratedException, SQLException {
		// FSOURCE != ? excludes one source. Under SQL three-valued logic, rows whose FSOURCE is
		// NULL also fail the comparison and are left out.
		String sqlCheck = "SELECT FID FROM T_ABI_PUBLISH WHERE FTYPE=? AND FNAME=? AND FPATH=? AND FSOURCE != ? AND FOWNERID=?";

		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(type));
		params.add(name);
		params.add(path);
		params.add(publishSource);
		params.add(userId);

		return dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
	}

	/**
	 * 按发布来源和用户权限筛选发布项
	 * 
	 * @param source
	 *            发布来源
	 * @param userId
	 *            用户ID
	 * @param userRoles
	 *            用户角色
	 * @param creatorIds
	 *            按发布人筛选的范围
	 * @param isPreset
	 *            是否管理员，是：只按发布人范围检索
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<PublishPO> loadTagIdPublishIdMapsBySourceTypeAndAuth(PublishSourceEnum source, String userId, Set<String> userRoles, Set<String> creatorIds, Boolean isPreset) throws SQLException, AbstractIntegratedException {

		// 检查参数
		if (source == null || userId == null || creatorIds.isEmpty()) {
			// Rejects a missing source, a missing user or an empty creator set with an
			// SQLException that carries a localised message.
			throw new SQLException(Messages.getMLS("paramError", "参数错误"));
		}

		// Returns publish records of one source that either belong to the given owners or, for
		// non-preset callers, are granted to the user. A plain UNION is used rather than UNION
		// ALL, so a record reached by both branches appears only once.
		String union = " union ";

		// 按创建者检索自己想要导出的数据
		List<Object> queryByCreatorParams = new ArrayList<Object>(10);
		queryByCreatorParams.add(source.name());
		StringBuilder queryByCreatorPlaceHolderSb = new StringBuilder();
		// Each creator adds "?," and the trailing comma is cut off with substring. For {u1, u2}
		// the clause is "FOWNERID IN ( ?,? )" with params {source, u1, u2}. The non-empty check
		// above keeps substring from running on an empty string.
		for (String creatorId : creatorIds) {
			queryByCreatorPlaceHolderSb.append("?,");
			queryByCreatorParams.add(creatorId);
		}
		String queryByCreatorPlaceHolder = queryByCreatorPlaceHolderSb.toString();
		String queryByCreatorsSql = "SELECT TQP.FID, TQP.FTAGID, TQP.FNAME, TQP.FTYPE, TQP.FPATH, TQP.FCREATORID, TQP.FCREATETIME" + " FROM T_ABI_PUBLISH TQP" + " WHERE TQP.FSOURCE = ? AND TQP.FOWNERID IN ( " + queryByCreatorPlaceHolder.substring(0, queryByCreatorPlaceHolder.length() - 1) + " )";

		// 按授权检索自己被授权了权限后有权限导出的数据
		List<Object> queryByUserRoleParams = new ArrayList<Object>(10);
		String queryByUserRoleSql = "SELECT TQP.FID, TQP.FTAGID, TQP.FNAME, TQP.FTYPE, TQP.FPATH, TQP.FCREATORID, TQP.FCREATETIME" + " FROM T_ABI_PUBLISH TQP" + " WHERE TQP.FSOURCE = ? ";
		queryByUserRoleParams.add(source.name());
		// The EXISTS opens an OR group. A type '0' grant naming the user qualifies, and so does
		// any type '2' or '3' grant, whoever it names. The group stays open for further terms and
		// is closed further down.
		queryByUserRoleSql = queryByUserRoleSql + " AND EXISTS ( SELECT 1 FROM T_ABI_PERMPUBLISH TQP2 WHERE TQP.FID = TQP2.FPUBLISHID AND ( (TQP2.FTYPE='0' AND TQP2.FVIEWERID = ?) OR TQP2.FTYPE IN ('2', '3') ";
		queryByUserRoleParams.add(userId);

		// 按角色筛选的用户角色权限时，把筛选的角色也加上
		if (!userRoles.isEmpty()) {
			queryByUserRoleSql += "OR (TQP2.FTYPE='1' AND TQP2.FVIEWERID IN ";
			queryByUserRoleSql = SqlUtil.appendInCondition(queryByUserRoleSql, userRoles.size());
			queryByUserRoleSql += ") ";
			queryByUserRoleParams.addAll(userRoles);
		}

		// 按文件夹授权筛选的用户文件夹权限时，把筛选的文件夹权限也加上
		List<String> availablePublishIds = null;
		// Folder-derived ids are looked up only for non-preset callers. isPreset is auto-unboxed
		// here, so callers must pass a non-null value.
		if (!isPreset) {
			availablePublishIds = loadPublishIdFromPermLabel(userId, userRoles, null, source);
		}
		if (CollectionUtils.isNotEmpty(availablePublishIds)) {
			// Adds a type '4' grant whose publish id is one of the ids reachable through folders
			// the user or the user's roles can use.
			queryByUserRoleSql += "OR (TQP2.FTYPE='4' AND TQP.FID IN ";
			queryByUserRoleSql = SqlUtil.appendInCondition(queryByUserRoleSql, availablePublishIds.size());
			queryByUserRoleSql += ")";
			queryByUserRoleParams.addAll(availablePublishIds);
		}

		// 结束有权限查询，使用exists，可以有效避免有多个权限e.g. 编辑/查看而致使发布信息重复的情况
		queryByUserRoleSql += "))";

		// 如果是管理员，按照按创建者检索数据，否则，使用union把2个sql合并起来
		String sql = null;
		Object[] params = null;
		// Preset callers get only the creator branch. Everyone else gets creator UNION permission,
		// and the creator params are placed first because that branch comes first in the text.
		if (isPreset) {
			sql = queryByCreatorsSql;
			params = queryByCreatorParams.toArray();
		} else {
			sql = queryByCreatorsSql + union + queryByUserRoleSql;

			queryByCreatorParams.addAll(queryByUserRoleParams);
			params = queryByCreatorParams.toArray();
		}

		return dbExecutor.query(sql, params, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishPOList = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					PublishPO publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					// The union selects only identity, path and creation columns, so the source,
					// schema and flags stay unset on these results.
					publishInfo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));

					publishPOList.add(publishInfo);
				}
				return publishPOList;
			}

		});

	}

	/**
	 * 判断发布名称是否已存在
	 */
	public boolean isNameExist(int type, String name, String path, String spaceId) throws AbstractIntegratedException, SQLException {
		// True when loadPublishId finds any record with this type, name and path in the space.
		String publishId = loadPublishId(type, name, path, spaceId);
		return publishId != null;
	}

	/**
	 * 取发布信息
	 * 
	 * @param type
	 *            发布类型
	 * @param path
	 *            发布路径
	 * @param spaceId
	 *            空间Id
	 * @param sourceType
	 *            发布来源
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<PublishPO> loadPublishInfo(int type, String path, String spaceId, String sourceType) throws AbstractIntegratedException, SQLException {
		// Returns every match as a list, with no parent path, preset flag or space id set.
		String sqlCheck = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA " + "FROM T_ABI_PUBLISH WHERE FTYPE=? AND FPATH=? AND FSPACEID=? AND FSOURCE=?";

		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(type));
		params.add(path);
		params.add(spaceId);
		params.add(sourceType);

		return dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<List<PublishPO>>() {
			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishPOs = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					PublishPO publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));

					publishPOs.add(publishInfo);
				}
				return publishPOs;
			}
		});
	}

	/**
	 * 取发布信息
	 * 
	 * @param tagId
	 *            发布主题ID
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadPublishInfoByTagId(String tagId, String spaceId) throws SQLException, AbstractIntegratedException {
		// Limited to types '0' and '1'. The shared getPublishPOS mapping expects tag first and
		// space second.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA" + " FROM T_ABI_PUBLISH WHERE FTAGID = ? AND (FTYPE = '0' or FTYPE = '1') AND FSPACEID = ?";

		return getPublishPOS(tagId, spaceId, sql);

	}

	/**
	 * 取报表发布信息
	 * 
	 * @param tagId
	 *            发布主题ID
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadRptPublishInfoByTagId(String tagId, String spaceId) throws SQLException, AbstractIntegratedException {
		// Same as loadPublishInfoByTagId but also admits type '2'.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA" + " FROM T_ABI_PUBLISH WHERE FTAGID = ? AND (FTYPE = '0' or FTYPE = '1' or FTYPE = '2') AND FSPACEID = ?";

		return getPublishPOS(tagId, spaceId, sql);

	}

	/**
	 * Shared by the two tag lookups above. The SQL passed in must have exactly two placeholders,
	 * tag then space, and must select the columns mapped here.
	 */
	private List<PublishPO> getPublishPOS(String tagId, final String spaceId, String sql) throws AbstractIntegratedException, SQLException {
		return dbExecutor.query(sql, new Object[] { tagId, spaceId }, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));

					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});
	}

	/**
	 * 取所有发布信息 除了发布类型2和6
	 * 
	 * @param tagId
	 *            发布主题ID
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadAllPublishInfosWithoutPushAndLightApp(String tagId, String spaceId) throws SQLException, AbstractIntegratedException {

		// Types 2 and 6 are bound as parameters of NOT IN. Rows whose FTYPE is NULL also drop out,
		// because NOT IN against NULL is never true.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH,FLASTBIZTAG" + " FROM T_ABI_PUBLISH WHERE FTAGID = ? AND FSPACEID = ? AND FTYPE NOT IN(?,?)";

		return dbExecutor.query(sql, new Object[] { tagId, spaceId, String.valueOf(2), String.valueOf(6) }, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					publishInfo.setLastBiztag(rs.getString("FLASTBIZTAG"));
					publishInfo.setSpaceId(spaceId);
					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});
	}

	/**
	 * 取个人/组织模式下的发布信息,移动推送
	 * 
	 * @param spaceId
	 * @param tagId
	 * @param type
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<String> loadLappPushPublishInfosInSpace(String spaceId, String tagId, int type) throws SQLException, AbstractIntegratedException {
		// Starts from push records and left-joins publish, but the WHERE on P columns removes push
		// rows without a publish, so the join behaves as an inner join. A publish with several
		// push records returns its id once per record.
		String sql = "SELECT P.FID,P.FNAME,P.FTYPE,P.FSOURCE,P.FTAGID,P.FANALYSIS,P.FPATH,P.FSCHEMAID,P.FCREATORID,P.FUPDATETIME,P.FCREATETIME,P.FCARRYDATA" + " FROM T_ABI_PUSH_RECORD PUSH LEFT JOIN T_ABI_PUBLISH P ON PUSH.FPUBLISHID = P.FID"
				+ " WHERE P.FTAGID = ? AND P.FTYPE = ? AND P.FSPACEID = ?";

		return dbExecutor.query(sql, new Object[] { tagId, String.valueOf(type), spaceId }, new ResultHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> publishIds = new ArrayList<String>(10);
				while (rs.next()) {
					publishIds.add(rs.getString("FID"));
				}
				return publishIds;
			}
		});
	}

	/**
	 * 取推送信息
	 */
	public List<String> loadLappPushPublishInfos(String tagId, int type, String userId) throws SQLException, AbstractIntegratedException {
		// Same push join as above but filtered by owner instead of space, with the same
		// one-id-per-push-record shape.
		String sql = "SELECT P.FID,P.FNAME,P.FTYPE,P.FSOURCE,P.FTAGID,P.FANALYSIS,P.FPATH,P.FSCHEMAID,P.FCREATORID,P.FUPDATETIME,P.FCREATETIME,P.FCARRYDATA" + " FROM T_ABI_PUSH_RECORD PUSH LEFT JOIN T_ABI_PUBLISH P ON PUSH.FPUBLISHID = P.FID"
				+ " WHERE P.FTAGID = ? AND P.FTYPE = ? AND P.FOWNERID = ?";

		return dbExecutor.query(sql, new Object[] { tagId, String.valueOf(type), userId }, new ResultHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> publishIds = new ArrayList<String>(10);
				while (rs.next()) {
					publishIds.add(rs.getString("FID"));
				}
				return publishIds;
			}
		});

	}

	/**
	 * 根据sql查询需要的资源文件VO
	 */
	public List<FileResourceVO> findResourceFilePublishedAndCardThumbnail(String userId) throws AbstractIntegratedException, SQLException {
		// The inner select narrows file resources to the user and the two from-types before any
		// join. Every later join is LEFT, so a resource whose publish or center rows are gone
		// still returns, with those columns null.
		String sql = "SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, P.FID AS PUBLISHID, "
				// t_abi_publish
				+ " P.FNAME AS PUBLISHNAME, P.FPATH AS PUBLISHPATH, P.FTYPE AS PUBLISHTYPE, PG.FNAME AS PUBLISHGROUPNAME, " 
				// 中心名称
				+ " C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1 ," 
				+ " C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, " 
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3 ," 
				+ " C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4 " 
				+ " FROM " 
				// 子查询： 筛选条件：1、用户； 2、资源类型为发布和lapp缩略图
				+ "     (SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR " + "      WHERE FR.FUSERID = ? AND (FR.FFROMTYPE='PUBLISHED' OR FR.FFROMTYPE='CARDTHUMBNAIL')) FR " + " LEFT JOIN T_ABI_PUBLISH P ON FR.FFROMID=P.FID " + " LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID " + " LEFT JOIN T_ABI_CENTER_RELATION CR ON CR.FID=P.FPATH " + " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID " + " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID " + " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID ";

		return dbExecutor.query(sql, new Object[] { userId }, new ResultHandler<List<FileResourceVO>>() {

			@Override
			public List<FileResourceVO> handle(ResultSet rs) throws SQLException {
				// Fetched once per result set and passed to createResourceFile for date
				// formatting. This local named IntegratedHelper hides the imported class of the
				// same name inside the handler.
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
				List<FileResourceVO> list = new ArrayList<FileResourceVO>(10);
				while (rs.next()) {
					FileResourceVO resourceFile = new FileResourceVO();
					createResourceFile(rs, resourceFile, IntegratedHelper);
					list.add(resourceFile);
				}
				return list;
			}
		});
	}

	/**
	 * 根据sql查询需要的资源文件VO
	 */
	public List<FileResourceVO> findResourceFileTimingPush(String userId) throws AbstractIntegratedException, SQLException {
		final String fromType = ResourceFromType.TIMINGPUSH.name();
		final String PUSH_TARGET_TYPE_EMAIL = "-1"; //发布目标类型为邮件
		// The push configuration and the email configuration are both joined on FPATH. Which one
		// decides existence is chosen per row from the publish type below.
		String sql = "SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, P.FID AS PUBLISHID, "
				// t_abi_publish
				+ " P.FNAME AS PUBLISHNAME, P.FPATH AS PUBLISHPATH, P.FTYPE AS PUBLISHTYPE, PCI.FID AS CONFIGID, PCI.FPUSHTARGET AS PUSHTARGET, "
				+ " PEC.FID AS EMAILFID "
				// 子查询： 筛选条件：1、用户； 2、资源类型为定时推送
				+ " FROM " 
				+ "     (SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR " 
				+ "      WHERE FR.FUSERID = ? AND FR.FFROMTYPE = ? ) FR "
				+ " LEFT JOIN T_ABI_PUBLISH P ON FR.FFROMID=P.FID "
				+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON P.FPATH=PCI.FID "
				+ " LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON P.FPATH=PEC.FID "
				;

		return dbExecutor.query(sql, new Object[] { userId, fromType }, new ResultHandler<List<FileResourceVO>>() {

			@Override
			public List<FileResourceVO> handle(ResultSet rs) throws SQLException {
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
				List<FileResourceVO> list = new ArrayList<FileResourceVO>(10);
				while (rs.next()) {
					FileResourceVO resourceFile = new FileResourceVO();
					resourceFile.setDisplayName(rs.getString("FDISPLAYNAME"));
					resourceFile.setFileSizeNoFormat(rs.getString("FFILESIZE"));

					// FCREATEDATE is dereferenced directly, so that column must be non-null for
					// every matching row.
					long fcreatedate = rs.getTimestamp("FCREATEDATE").getTime();
					resourceFile.setCreateDate(fcreatedate);
					String formatDateTime = IntegratedHelper.formatDateTime(new Date(fcreatedate));
					resourceFile.setCreateDateFormat(formatDateTime);

					String fromType = rs.getString("FFROMTYPE");
					resourceFile.setFromType(fromType);

					resourceFile.setUserId(rs.getString("FUSERID"));

					String publishName = rs.getString("PUBLISHNAME");
					String publishPath = rs.getString("PUBLISHPATH");
					String publishType = rs.getString("PUBLISHTYPE");
					
					// 发布定义
					resourceFile.setFromPath(publishPath);
					resourceFile.setFromName(publishName);
					// Type '2' rows replace this type with FPUSHTARGET from the push
					// configuration, and count as existing only when both the publish and that
					// configuration joined. Every other row is labelled as email, including a null
					// type from a vanished publish, and needs the email configuration instead.
					resourceFile.setFromTargetType(publishType);
					
					// lapp推送
					if ("2".equals(resourceFile.getFromTargetType())) {
						String pushType = rs.getString("PUSHTARGET");
						resourceFile.setFromTargetType(pushType);

						boolean sourceExist = StringUtils.isNotBlank(rs.getString("PUBLISHID")) && StringUtils.isNotBlank(rs.getString("CONFIGID"));
						resourceFile.setSourceExist(sourceExist);
						
					} else { 
						// 邮件推送
						resourceFile.setFromTargetType(PUSH_TARGET_TYPE_EMAIL);
						boolean sourceExist = StringUtils.isNotBlank(rs.getString("PUBLISHID")) && StringUtils.isNotBlank(rs.getString("EMAILFID"));
						resourceFile.setSourceExist(sourceExist);
					}

					list.add(resourceFile);
				}
				return list;
			}
		});
	}
	
	/**
	 * 根据发布id重新取得表中的信息：为了取得 所属路径、卡片集、中心，取不到会为null
	 */
	public List<FileResourceVO> findResourceFileByIds(List<String> fids) throws AbstractIntegratedException, SQLException {
		// Builds "?" followed by ",?" for each further id; three ids give "?,?,?". At least one id
		// is needed for the clause to be well formed.
		StringBuffer whereInSql = new StringBuffer("?");
		for (int i = 1; i < fids.size(); i++) {
			whereInSql.append(",?");
		}
		String sql = "SELECT P.FID AS FFROMID, P.FCREATORID AS FUSERID, P.FSOURCE AS FPUBLISHSOURCE, "
				// t_abi_publish
				+ " P.FNAME AS PUBLISHNAME, P.FPATH AS PUBLISHPATH, P.FTYPE AS PUBLISHTYPE, PG.FNAME AS PUBLISHGROUPNAME, "
				// 中心名称
				+ " C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1 ," 
				+ " C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, " 
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3 ," 
				+ " C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4 " 
				+ " FROM " 
				// 子查询： 按发布ID筛选
				+ "     (SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA FROM T_ABI_PUBLISH "
				+ "       WHERE FID in (" + whereInSql + ")) P "
				+ " LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID " + " LEFT JOIN T_ABI_CENTER_RELATION CR ON CR.FID=P.FPATH "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID "
				;
		
		// The ids are bound in list order into the inner subquery's IN list, which is the
		// statement's only parameter group.
		return dbExecutor.query(sql, fids.toArray(), new ResultHandler<List<FileResourceVO>>() {

			@Override
			public List<FileResourceVO> handle(ResultSet rs) throws SQLException {
				List<FileResourceVO> resourceFileList = new ArrayList<FileResourceVO>(10);
				while (rs.next()) {
					FileResourceVO resourceFile = new FileResourceVO();
					
					resourceFile.setFromId(rs.getString("FFROMID"));
					resourceFile.setUserId(rs.getString("FUSERID"));
					
					String publishName = rs.getString("PUBLISHNAME");
					String publishPath = rs.getString("PUBLISHPATH");
					String publishType = rs.getString("PUBLISHTYPE");
					String publishSource = rs.getString("FPUBLISHSOURCE");
					String centerName1 = rs.getString("FCENTERNAME1");
					String centerName2 = rs.getString("FCENTERNAME2");
					String centerName3 = rs.getString("FCENTERNAME3");
					String centerName4 = rs.getString("FCENTERNAME4");
					String cardGroupName = rs.getString("PUBLISHGROUPNAME");
					
					// 发布定义设值
					resourceFile.setFromPath(publishPath);
					resourceFile.setFromName(publishName);
					resourceFile.setFromTargetType(publishType);
					resourceFile.setFromSourceType(publishSource);
					
					// 所属路径名称（中心层级路径）
					if ("1".equals(publishType)) {
						// Type '1' joins center names with "/" up to the deepest non-blank level.
						// Names A, B, blank, blank give "A/B". A blank publish path leaves the
						// name empty.
						String pathFullName = "";
						if (StringUtils.isNotBlank(publishPath)) {
							if (StringUtils.isNotBlank(centerName4)) {
								pathFullName = centerName1 + "/" + centerName2 + "/" + centerName3 + "/" + centerName4;
							} else if (StringUtils.isNotBlank(centerName3)) {
								pathFullName = centerName1 + "/" + centerName2 + "/" + centerName3;
							} else if (StringUtils.isNotBlank(centerName2)) {
								pathFullName = centerName1 + "/" + centerName2;
							} else if (StringUtils.isNotBlank(centerName1)) {
								pathFullName = centerName1;
							}
						}
						resourceFile.setFromPathName(pathFullName);
					}else if ("5".equals(publishType)) {
						// 所属路径名称（移动发布-卡片，卡片集名称）
						resourceFile.setFromPathName(cardGroupName);
					}

					resourceFileList.add(resourceFile);
				}
				return resourceFileList;
			}
		});
	}

	/**
	 * Maps one row of findResourceFilePublishedAndCardThumbnail. It reads that query's aliases
	 * (FFROMID, PUBLISHID, PUBLISHNAME, FCENTERNAME1 to 4, PUBLISHGROUPNAME), so any query calling
	 * it must select all of them.
	 */
	private void createResourceFile(ResultSet rs, FileResourceVO resourceFile, IIntegratedHelperStrategy IntegratedHelper) throws SQLException {
		// 以下属性直接赋值
		resourceFile.setFromId(rs.getString("FFROMID"));
		resourceFile.setDisplayName(rs.getString("FDISPLAYNAME"));
		resourceFile.setFileSizeNoFormat(rs.getString("FFILESIZE"));

		long fcreatedate = rs.getTimestamp("FCREATEDATE").getTime();
		resourceFile.setCreateDate(fcreatedate);
		String formatDateTime = IntegratedHelper.formatDateTime(new Date(fcreatedate));
		resourceFile.setCreateDateFormat(formatDateTime);

		String fromType = rs.getString("FFROMTYPE");
		resourceFile.setFromType(fromType);

		resourceFile.setUserId(rs.getString("FUSERID"));

		String publishName = rs.getString("PUBLISHNAME");
		String publishPath = rs.getString("PUBLISHPATH");
		String publishType = rs.getString("PUBLISHTYPE");
		String centerName1 = rs.getString("FCENTERNAME1");
		String centerName2 = rs.getString("FCENTERNAME2");
		String centerName3 = rs.getString("FCENTERNAME3");
		String centerName4 = rs.getString("FCENTERNAME4");
		String cardGroupName = rs.getString("PUBLISHGROUPNAME");

		// 发布定义
		resourceFile.setFromPath(publishPath);
		resourceFile.setFromName(publishName);
		resourceFile.setFromTargetType(publishType);
		// The source exists exactly when the publish join produced an id. A resource whose publish
		// was deleted is still listed, but marked as missing.
		resourceFile.setSourceExist(StringUtils.isNotBlank(rs.getString("PUBLISHID")));

		// 所属路径名称（中心层级路径）
		if ("1".equals(publishType)) {
			// Builds the center path the same way as findResourceFileByIds. A change to one should
			// be made in both places so the two lists agree.
			String pathFullName = "";
			if (StringUtils.isNotBlank(publishPath)) {
				if (StringUtils.isNotBlank(centerName4)) {
					pathFullName = centerName1 + "/" + centerName2 + "/" + centerName3 + "/" + centerName4;
				} else if (StringUtils.isNotBlank(centerName3)) {
					pathFullName = centerName1 + "/" + centerName2 + "/" + centerName3;
				} else if (StringUtils.isNotBlank(centerName2)) {
					pathFullName = centerName1 + "/" + centerName2;
				} else if (StringUtils.isNotBlank(centerName1)) {
					pathFullName = centerName1;
				}
			}
			resourceFile.setFromPathName(pathFullName);
		}else if ("5".equals(publishType)) {
			// 所属路径名称（移动发布-卡片，卡片集名称）
			resourceFile.setFromPathName(cardGroupName);
		}

	}

	/**
	 * 根据sql查询需要的 更新Lapp缩略图 定时任务
	 */
	public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(String userId, Date dateMin, Date dateMax) throws AbstractIntegratedException, SQLException {
		// Returns only updateLappThumbnail executions for the user whose execute time falls
		// between dateMin and dateMax, both ends inclusive.
		String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, P.FID AS PUBLISHID, "
				// t_abi_publish
				+ " P.FNAME AS PUBLISHNAME,P.FPATH AS PUBLISHPATH,P.FTYPE AS PUBLISHTYPE, PG.FNAME AS PUBLISHGROUPNAME "
				// 子查询： 筛选条件：1、用户； 2、更新Lapp缩略图的执行记录；3、执行时间范围
				+ " FROM " + "     (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE "
				+ "      WHERE SE.FUSERID=? AND SE.FMETHODNAME='updateLappThumbnail' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE " + " LEFT JOIN T_ABI_PUBLISH P ON SE.FSOURCEID=P.FID " + " LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID ";
		Object[] params = new Object[] { userId, dateMin, dateMax };

		return dbExecutor.query(sql, params, new ResultHandler<List<ScheduleExecuteVO>>() {

			@Override
			public List<ScheduleExecuteVO> handle(ResultSet rs) throws SQLException {
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
				List<ScheduleExecuteVO> voList = new ArrayList<ScheduleExecuteVO>(10);
				while (rs.next()) {
					ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();

					// 定时任务定义
					scheduleExecute.setId(rs.getString("FID"));
					scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
					scheduleExecute.setSourceId(rs.getString("FSOURCEID"));
					scheduleExecute.setSourceName(rs.getString("FSOURCENAME"));

					// 发布定义说明信息
					String publishName = rs.getString("PUBLISHNAME");
					String publishPath = rs.getString("PUBLISHPATH");
					String publishType = rs.getString("PUBLISHTYPE");

					// 定时任务和方法
					String methodName = rs.getString("FMETHODNAME");
					
					// Overwrites the FSOURCENAME set above with the joined publish name, which
					// becomes null when the publish no longer exists.
					scheduleExecute.setSourceName(publishName);
					scheduleExecute.setSourcePath(publishPath);
					scheduleExecute.setSourceTargetType(publishType);

					scheduleExecute.setUserId(rs.getString("FUSERID"));
					scheduleExecute.setMethodName(methodName);

					scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
					// FEXECUTETIME is dereferenced directly and must be non-null. FENDTIME is
					// checked first because it stays null until the run ends.
					long fexecutetime = rs.getTimestamp("FEXECUTETIME").getTime();
					scheduleExecute.setExecuteTime(fexecutetime);
					String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(fexecutetime));
					scheduleExecute.setExecuteTimeFormat(executeTimeFormat);

					// The end time and its formatted text are set only when present; otherwise the
					// VO's end fields keep their defaults.
					if (rs.getTimestamp("FENDTIME") != null) {
						long fendtime = rs.getTimestamp("FENDTIME").getTime();
						scheduleExecute.setEndTime(fendtime);
						String endTimeFormat = IntegratedHelper.formatDateTime(new Date(fendtime));
						scheduleExecute.setEndTimeFormat(endTimeFormat);
					}

					scheduleExecute.setSourceExist(StringUtils.isNotBlank(rs.getString("PUBLISHID")));

					voList.add(scheduleExecute);
				}
				return voList;
			}
		});
	}

	/**
	 * 根据id查询要执行的定时任务
	 */
	public ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException {
		// Looks up one updateLappThumbnail execution by id and adds the publish's space details
		// from the collaboration-space join.
		String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, " + 
				// t_abi_publish
				" P.FNAME AS PUBLISHNAME,P.FPATH AS PUBLISHPATH,P.FTYPE AS PUBLISHTYPE, PG.FNAME AS PUBLISHGROUPNAME, " + " P.FSPACEID, TS.FNAME AS SPACENAME, TS.FSPACETYPE AS SPACETYPE, TS.FCREATORID AS SPACECREATORID "
				// 子查询： 筛选条件：1、执行记录id； 2、更新Lapp缩略图的执行记录
				+ " FROM " + "     (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE " + "      WHERE SE.FID=? AND SE.FMETHODNAME='updateLappThumbnail' ) SE "
				+ " LEFT JOIN T_ABI_PUBLISH P ON SE.FSOURCEID=P.FID " + " LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID " + " LEFT JOIN T_ABI_COLLABORATION_SPACE TS ON P.FSPACEID = TS.FID";
		Object[] params = new Object[] { id };

		return dbExecutor.query(sql, params, new ResultHandler<ScheduleExecuteVO>() {

			@Override
			public ScheduleExecuteVO handle(ResultSet rs) throws SQLException {
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
				// The VO is created before next() is called, so an unknown id returns an empty
				// ScheduleExecuteVO rather than null. Callers cannot test for null to detect
				// absence.
				ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
				if (rs.next()) {

					// 定时任务定义
					scheduleExecute.setId(rs.getString("FID"));
					scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
					scheduleExecute.setSourceId(rs.getString("FSOURCEID"));

					// 发布定义说明信息
					String publishName = rs.getString("PUBLISHNAME");
					String publishPath = rs.getString("PUBLISHPATH");
					String publishType = rs.getString("PUBLISHTYPE");

					// 定时任务和方法
					String methodName = rs.getString("FMETHODNAME");

					scheduleExecute.setSourceName(publishName);
					scheduleExecute.setSourcePath(publishPath);
					scheduleExecute.setSourceTargetType(publishType);

					scheduleExecute.setUserId(rs.getString("FUSERID"));
					scheduleExecute.setMethodName(methodName);

					scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
					long fexecutetime = rs.getTimestamp("FEXECUTETIME").getTime();
					scheduleExecute.setExecuteTime(fexecutetime);
					String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(fexecutetime));
					scheduleExecute.setExecuteTimeFormat(executeTimeFormat);

					if (rs.getTimestamp("FENDTIME") != null) {
						long fendtime = rs.getTimestamp("FENDTIME").getTime();
						scheduleExecute.setEndTime(fendtime);
						String endTimeFormat = IntegratedHelper.formatDateTime(new Date(fendtime));
						scheduleExecute.setEndTimeFormat(endTimeFormat);
					}
					
					// 空间信息
					scheduleExecute.setSpaceId(rs.getString("FSPACEID"));
					scheduleExecute.setSpaceName(rs.getString("SPACENAME"));
					// getInt gives 0 when the space join found nothing, so a missing space is
					// indistinguishable from space type 0.
					scheduleExecute.setSpaceType(rs.getInt("SPACETYPE"));
					scheduleExecute.setSpaceCreatorId(rs.getString("SPACECREATORID"));
				}
				return scheduleExecute;
			}
		});
	}

	/**
	 * 多个参数sql组装 in语句
	 * 
	 * @param paramList
	 * @return
	 */
	private String getListParamStrInSQL(List<String> paramList) {
		// A null list gives the literal "null", making "IN (null)" match nothing. Otherwise the
		// result has one "?" per element, for example "?,?,?" for three. An empty list still
		// yields a single "?", so callers must bind one value or guard against empty input first.
		String sqlInParam = "null";
		if (paramList == null)
			return sqlInParam;
		StringBuilder sqlInParamBuilder = new StringBuilder();
		sqlInParamBuilder.append("?");
		for (int i = 1; i < paramList.size(); i++) {
			sqlInParamBuilder.append(",?");
		}
		sqlInParam = sqlInParamBuilder.toString();
		return sqlInParam;
	}

	/**
	 * True when any schedule row has this theme as its source id.
	 */
	public boolean isSchedule(final String themeId) throws AbstractIntegratedException, SQLException {
		StringBuilder sql = new StringBuilder("SELECT FID,FSOURCEID FROM T_ABI_SCHEDULE WHERE FSOURCEID = ?");
		return (boolean) dbExecutor.query(sql.toString(), new Object[] { themeId }, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}

	/**
	 * Matches "%id%" anywhere in the stored parent chain, so it returns every record whose chain
	 * contains the id text. Source, times and carry-data stay unset.
	 */
	public List<PublishPO> queryParentFullPathByPublishId(final String publishId) throws AbstractIntegratedException, SQLException {
		StringBuilder sql = new StringBuilder("SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH"
				+ "  FROM T_ABI_PUBLISH WHERE FPARENTPUBIDFULLPATH LIKE  ?");
		return dbExecutor.query(sql.toString(), new Object[] { "%" + publishId + "%" }, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(16);
				while (rs.next()) {
					PublishPO publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));
					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});
	}

	/**
	 * Sends one batch of (parentFullPath, id) pairs. The array order must match the two
	 * placeholders, path first and id second.
	 */
	public void updateParentFullPath(List<PublishPO> childrenPublishPoList) throws AbstractIntegratedException, SQLException {
		List<Object[]> paramsList = new ArrayList<Object[]>(childrenPublishPoList.size());
		for (PublishPO publishPO : childrenPublishPoList) {
			Object[] param = new Object[2];
			param[0] = publishPO.getParentPublishIdFullPath();
			param[1] = publishPO.getId();
			paramsList.add(param);
		}
		dbExecutor.executeBatch("UPDATE T_ABI_PUBLISH SET FPARENTPUBIDFULLPATH=? WHERE FID=?", paramsList);
	}

	/**
	 * 该方法不严谨，传入参数publishInfoNew中要具备以下几个属性信息 1：creatorId 2:id
	 * 
	 * @param publishInfoNew
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean checkEditPublishInfoSource(PublishPO publishInfoNew) throws AbstractIntegratedException, SQLException {
		// The publish id is matched against the schema's FBIZTAG. The creator filter sits in the
		// LEFT JOIN's ON clause, so it limits which relation rows join, not which schema rows are
		// returned.
		StringBuilder sql = new StringBuilder("select fsource from t_abi_saschema left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid and fuserid = ?" + " where fbiztag = ?");
		Object[] params = new Object[2];
		params[0] = publishInfoNew.getCreatorId();
		params[1] = publishInfoNew.getId();
		return (boolean) dbExecutor.query(sql.toString(), params, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					// Only the first row decides. The result is true when fsource is 0, and getInt
					// also maps a NULL to 0.
					return rs.getInt("fsource") == 0;
				}
				return false;
			}
		});
	}

	/**
	 * 获取创建人取消权限表的记录
	 * 
	 * @param publishId
	 *            发布ID
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Map<String, Integer> loadUserCancelPermission(String publishId) throws AbstractIntegratedException, SQLException {
		// Reads the operation-permission type and its no-permission value for one publish.
		String sql = "select ftype, fnooperauthvalue from T_ABI_PUB_OPER_PERMISSIONS where fpublishid = ?";
		Object[] param = new Object[1];
		param[0] = publishId;
		return dbExecutor.query(sql, param, new ResultHandler<Map<String, Integer>>() {

			@Override
			public Map<String, Integer> handle(ResultSet rs) throws SQLException {
				Map<String, Integer> cancelPermission = new HashMap<String, Integer>(1);
				if (rs.next()) {
					String fType = rs.getString("ftype");
					int fNoOperauthValue = rs.getInt("fnooperauthvalue");
					cancelPermission.put(fType, Integer.valueOf(fNoOperauthValue));
				}

				// Only the first row is read, so the map holds at most one entry. No row gives
				// null rather than an empty map.
				return cancelPermission.size() > 0 ? cancelPermission : null;
			}

		});

	}

	/**
	 * 判断用户在指定来源和主题下是否有发布记录。
	 * 
	 * @param userId
	 * @param source
	 * @param tagId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean existPublishInfo(final String userId, final PublishSourceEnum source, final String tagId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT 1 FROM T_ABI_PUBLISH WHERE FOWNERID = ? AND FSOURCE = ? AND FTAGID = ?";

		return (boolean) dbExecutor.query(sql, new Object[] { userId, source.name(), tagId }, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}
	
	/**
	 * Returns the space of the first record with this source and tag, or null when there is none.
	 */
	public String getSpaceIdByTagId(PublishSourceEnum source, String tagId)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FSPACEID FROM T_ABI_PUBLISH WHERE FSOURCE = ? AND FTAGID = ?";
		return dbExecutor.query(sql, new Object[] { source.name(), tagId }, new ResultHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				// The while loop returns on its first pass, so it acts as an if.
				while (rs.next()) {
					return rs.getString("FSPACEID");
				}
				return null;
			}
		});
	}

	/**
	 * True when any publish record lives in this space.
	 */
	public boolean existPublishInfo(final String spaceId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT 1 FROM T_ABI_PUBLISH WHERE FSPACEID = ?";

		return (boolean) dbExecutor.query(sql, new Object[] { spaceId }, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}

	/**
	 * 查看发布文件是否具有某些类型权限
	 * 
	 * @param source
	 *            发布资源类型
	 * @param tagId
	 *            发布资源标识
	 * @param permTypes
	 *            权限类型
	 * @param viewerIds
	 *            必须具有该权限类型的用户
	 * @return true:有权限
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public boolean checkPublishPerm(PublishSourceEnum source, String tagId, List<String> permTypes, List<String> viewerIds)
			throws SQLException, AbstractIntegratedException {
		// 检查参数
		if (source == null || tagId == null || permTypes == null || permTypes.isEmpty()) {
			throw new SQLException(Messages.getMLS("paramError", "参数错误"));
		}

		// viewerIds may be null or empty, which drops the viewer filter and only checks that some
		// grant of the listed types exists. The WHERE tests T2 columns, so publishes without grant
		// rows never match despite the LEFT JOIN.
		String sqlSelect = "SELECT 1 FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PERMPUBLISH T2 ON T1.FID = T2.FPUBLISHID ";
		String sqlWhere;
		Object[] params;
		// Params follow the clause order: source, tag, the permission types, then the viewer ids
		// when present. Types [0, 1] and viewers [u] give {source, tag, 0, 1, u}.
		Object[] param1 = new Object[] { source.name(), tagId };
		Object[] param2 = permTypes.toArray();
		Object[] paramsIfBranch = new Object[param1.length + param2.length];
		System.arraycopy(param1, 0, paramsIfBranch, 0, param1.length);
		System.arraycopy(param2, 0, paramsIfBranch, param1.length, param2.length);

		String sqlPermTypesIn = getListParamStrInSQL(permTypes);
		if (viewerIds != null && !viewerIds.isEmpty()) {
			String sqlViewerIdsIn = getListParamStrInSQL(viewerIds);

			sqlWhere = " WHERE T1.FSOURCE = ? AND T1.FTAGID = ? AND T2.FTYPE IN (" + sqlPermTypesIn + ") AND T2.FVIEWERID in (" + sqlViewerIdsIn + ")";
			Object[] param3 = viewerIds.toArray();

			Object[] paramsElseBranch = new Object[paramsIfBranch.length + param3.length];
			System.arraycopy(paramsIfBranch, 0, paramsElseBranch, 0, paramsIfBranch.length);
			System.arraycopy(param3, 0, paramsElseBranch, paramsIfBranch.length, param3.length);

			params = paramsElseBranch;
		} else {
			sqlWhere = " WHERE T1.FSOURCE = ? AND T1.FTAGID = ? AND T2.FTYPE IN (" + sqlPermTypesIn + ")";
			params = paramsIfBranch;
		}

		String sql = sqlSelect + sqlWhere;

		return (boolean) dbExecutor.query(sql, params, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}

		});
	}
	
	/**
	 * 检测用户是否对某一发布资源拥有某些操作权限，权限从文件夹而来
	 * 1、查询/筛选发布文件所在发布文件夹
	 * 2、在发布文件夹上验证用户是否存在操作权限
	 * 
	 * @param source
	 *            发布资源类型
	 * @param tagId
	 *            发布资源标识
	 * @param userId
	 *            用户id
	 * @param userRoleIds
	 * @return true:有权限
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public boolean checkPublishPermFromPermLabel(PublishSourceEnum source, String tagId, String userId, Set<String> userRoleIds)
			throws SQLException, AbstractIntegratedException {
		// Null arguments are rejected with an SQLException. userRoleIds may be null or empty and
		// only widens the check.
		if (source == null || tagId == null || userId == null) {
			throw new SQLException(Messages.getMLS("paramError", "参数错误"));
		}

		// 获取发布文件场景类型
		SceneType sceneType = loadPublishSceneType(tagId, source);

		// 获取发布文件所在文件夹id列表
		List<String> permLabelIds = loadPermLabelIds(source, tagId);

		// Both lookups above run first. With no scene type or no folder the method returns false
		// without building the final query.
		if (sceneType == null || CollectionUtils.isEmpty(permLabelIds)) {
			return false;
		}

		List<String> params = new ArrayList<String>(10);
		// Seeks an operate row for the publish's scene type on one of its folders. The folder ids
		// are bound right after the scene name.
		String sql = "SELECT 1 FROM T_ABI_PUBLISH_PERM_OPERATE T1 WHERE T1.FSCENETYPE = ? AND T1.FPERMLABELID IN ";
		sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
		params.add(sceneType.name());
		params.addAll(permLabelIds);

		// The EXISTS requires that same folder to target the user directly with target type 0; the
		// role term may widen it below.
		sql += " AND EXISTS(SELECT 1 FROM T_ABI_PUBLISH_PERM_TARGET T2 WHERE T1.FPERMLABELID = T2.FPERMLABELID AND ((T2.FTARGETTYPE = 0 AND T2.FTARGETID = ?) ";
		params.add(userId);

		// Role targets of type 1 are ORed in only when there are roles, so no empty IN list is
		// generated.
		if (CollectionUtils.isNotEmpty(userRoleIds)) {
			sql += " OR (T2.FTARGETTYPE = 1 AND T2.FTARGETID IN ";
			sql = SqlUtil.appendInCondition(sql, userRoleIds.size()) + ")";
			params.addAll(userRoleIds);
		}
		// Closes the OR group and the EXISTS. Params now read scene, folder ids, user id, then
		// role ids.
		sql += "))";

		return (boolean) dbExecutor.query(sql, params.toArray(), new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}

	// 获取发布文件所在文件夹ids
	public List<String> loadPermLabelIds(PublishSourceEnum source, String tagId) throws AbstractIntegratedException, SQLException {
		// The RIGHT JOIN is narrowed by the WHERE on T1.FTYPE, so only type '4' grant rows return.
		// Their FVIEWERID values are folder ids.
		String sql = "SELECT T1.FVIEWERID FROM T_ABI_PERMPUBLISH T1 RIGHT JOIN T_ABI_PUBLISH T2 ON T1.FPUBLISHID = T2.FID" + " WHERE T2.FTAGID = ? AND T2.FSOURCE = ? AND T1.FTYPE = '4'";
		String[] params = new String[] { tagId, source.name() };

		return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> permLabelIds = new ArrayList<String>(10);

				while (rs.next()) {
					String permLabelId = rs.getString("FVIEWERID");
					permLabelIds.add(permLabelId);
				}
				return permLabelIds;
			}
		});
	}

	// 取得发布名称是否重复
	public boolean isNameExist(int type, String name, String path) throws AbstractIntegratedException, SQLException {
		return loadPublishId(type, name, path) != null;
	}

	// 是否存在移动推送 apppush发布记录
	public boolean existLappPushInfo(String publishId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT 1 FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID = ?";

		return (boolean) dbExecutor.query(sql, new Object[] { publishId }, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}

	// 获取发布文件所在文件夹ids
	public List<String> loadPermLabelIds(String publishId) throws AbstractIntegratedException, SQLException {
		// A blank id returns an immutable empty list without querying. Otherwise the batch form is
		// used, and a publish with no folder also yields the immutable empty list.
		if (StringUtils.isEmpty(publishId)) {
			return Collections.emptyList();
		}

		List<String> permLabelIds = loadPermLabelIds(Arrays.asList(publishId)).get(publishId);

		if (permLabelIds == null) {
			permLabelIds = Collections.emptyList();
		}

		return permLabelIds;
	}

	// 获取发布文件所在文件夹ids
	public Map<String, List<String>> loadPermLabelIds(List<String> publishIds) throws AbstractIntegratedException, SQLException {
		// An empty input returns the immutable empty map without running a query.
		if (CollectionUtils.isEmpty(publishIds)) {
			return Collections.emptyMap();
		}

		String sql = "SELECT FVIEWERID, FPUBLISHID FROM T_ABI_PERMPUBLISH WHERE FTYPE = '4' AND FPUBLISHID IN ";
		sql = SqlUtil.appendInCondition(sql, publishIds.size());

		Object[] param = publishIds.toArray();

		return dbExecutor.query(sql, param, new ResultHandler<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> handle(ResultSet rs) throws SQLException {
				// Groups folder ids by publish id. Publishes without type '4' grants are absent
				// from the map rather than mapped to an empty list.
				Map<String, List<String>> permLabelMap = new HashMap<String, List<String>>(16);

				while (rs.next()) {
					String viewerId = rs.getString("FVIEWERID");
					String publishId = rs.getString("FPUBLISHID");

					List<String> permLabelIds = permLabelMap.get(publishId);

					if (permLabelIds == null) {
						permLabelIds = new ArrayList<String>(10);
						permLabelMap.put(publishId, permLabelIds);
					}

					permLabelIds.add(viewerId);
				}

				return permLabelMap;
			}
		});
	}

	// 根据发布标识和发布来源获取发布场景类型
	public SceneType loadPublishSceneType(String tagId, PublishSourceEnum sourceEnum) throws AbstractIntegratedException, SQLException {
		// A null tag or source returns null without running a query.
		if (tagId == null || sourceEnum == null) {
			return null;
		}

		String sql = "SELECT T.FID, T.FSOURCE, S.FSOURCE AS FSCHEMATYPE" + " FROM T_ABI_PUBLISH T" + " LEFT JOIN T_ABI_SASCHEMA S ON T.FID = S.FBIZTAG" + " WHERE T.FTAGID = ? AND T.FSOURCE = ? ";
		Object[] param = new Object[] { tagId, sourceEnum.name() };

		return dbExecutor.query(sql, param, new ResultHandler<SceneType>() {
			@Override
			public SceneType handle(ResultSet rs) throws SQLException {
				// Only the first row is examined. A dashboard source wins; otherwise schema
				// FSOURCE '1' gives Square and '0' gives Longer. Anything else, including no
				// schema row, gives null.
				if (rs.next()) {
					String sourceType = rs.getString("FSOURCE");
					String schemaType = rs.getString("FSCHEMATYPE");

					if (PublishSourceEnum.dashboard.name().equals(sourceType)) {
						return SceneType.Dashboard;
					} else if ("1".equals(schemaType)) {
						return SceneType.Square;
					} else if ("0".equals(schemaType)) {
						return SceneType.Longer;
					}
				}

				return null;
			}
		});
	}

	// 根据发布id获取发布场景类型
	public SceneType loadPublishSceneType(String publishId) throws AbstractIntegratedException, SQLException {
		if (StringUtils.isEmpty(publishId)) {
			return null;
		}

		// Delegates to the batch form, so a publish without a recognised scene comes back null.
		SceneType sceneType = loadPublishSceneType(Arrays.asList(publishId)).get(publishId);

		return sceneType;
	}

	// 根据发布id批量获取发布场景类型
	public Map<String, SceneType> loadPublishSceneType(List<String> publishIds) throws AbstractIntegratedException, SQLException {
		// An empty input returns the immutable empty map without a query.
		if (CollectionUtils.isEmpty(publishIds)) {
			return Collections.emptyMap();
		}

		String sql = "SELECT T.FID, T.FSOURCE, S.FSOURCE AS FSCHEMATYPE FROM T_ABI_PUBLISH T LEFT JOIN T_ABI_SASCHEMA S ON T.FID = S.FBIZTAG WHERE T.FID IN ";
		sql = SqlUtil.appendInCondition(sql, publishIds.size());

		Object[] param = publishIds.toArray();

		return dbExecutor.query(sql, param, new ResultHandler<Map<String, SceneType>>() {
			@Override
			public Map<String, SceneType> handle(ResultSet rs) throws SQLException {
				Map<String, SceneType> sceneTypeMap = new HashMap<String, SceneType>(16);

				// Applies the same mapping as the single-tag form. Ids without a recognised scene
				// are simply not put into the map.
				while (rs.next()) {
					String publishId = rs.getString("FID");
					String sourceType = rs.getString("FSOURCE");
					String schemaType = rs.getString("FSCHEMATYPE");

					if (PublishSourceEnum.dashboard.name().equals(sourceType)) {
						sceneTypeMap.put(publishId, SceneType.Dashboard);
					} else if ("1".equals(schemaType)) {
						sceneTypeMap.put(publishId, SceneType.Square);
					} else if ("0".equals(schemaType)) {
						sceneTypeMap.put(publishId, SceneType.Longer);
					}
				}

				return sceneTypeMap;
			}
		});
	}

	// 加载拥有指定权限的发布id
	public List<String> loadPublishIdFromPermLabel(String userId, Set<String> userRoleIds, Integer publishToType, PublishSourceEnum sourceType) throws AbstractIntegratedException, SQLException {
		// First finds the folders the user or roles can use. With none, it returns the immutable
		// empty list before the second query.
		List<String> permLabelIds = loadAvailablePermLabelId(userId, userRoleIds);

		if (CollectionUtils.isEmpty(permLabelIds)) {
			return Collections.emptyList();
		}

		String sql = "SELECT DISTINCT T1.FID FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_SASCHEMA T2 ON T1.FID = T2.FBIZTAG ";
		List<String> params = new ArrayList<String>(10);

		// hasWhere records whether WHERE was already written. With both filters the SQL reads
		// "WHERE T1.FSOURCE = ? AND T1.FTYPE = ? AND EXISTS ..."; with neither it starts at "WHERE
		// EXISTS".
		boolean hasWhere = false;
		if (sourceType != null) {
			sql += "WHERE T1.FSOURCE = ? ";
			params.add(sourceType.name());
			hasWhere = true;
		}
		if (publishToType != null) {
			sql += (hasWhere ? "AND " : "WHERE ") + "T1.FTYPE = ? ";
			params.add(publishToType.toString());
			hasWhere = true;
		}

		// A publish qualifies through a type '4' grant to one of the folders that has an operate
		// row.
		sql += (hasWhere ? "AND " : "WHERE ") + "EXISTS (SELECT 1 FROM T_ABI_PERMPUBLISH T3 LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T4 ON T3.FVIEWERID = T4.FPERMLABELID"
				+ " WHERE T3.FTYPE = '4' AND T3.FPUBLISHID = T1.FID AND T4.FPERMLABELID IN ";

		sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
		params.addAll(permLabelIds);

		// The CASE maps the publish source or schema source to a scene name: dashboard to
		// Dashboard, extreport to Report, schema '1' to Square, schema '0' to Longer. Anything
		// else gives an empty string. The operate row's scene must equal that name.
		sql += " AND T4.FSCENETYPE = (CASE WHEN T1.FSOURCE = 'dashboard' THEN 'Dashboard' WHEN T1.FSOURCE = 'extreport' THEN 'Report'" + " WHEN T2.FSOURCE = '1' THEN 'Square'WHEN T2.FSOURCE = '0' THEN 'Longer' ELSE '' END))";

		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> publishIds = new ArrayList<String>(10);

				while (rs.next()) {
					publishIds.add(rs.getString("FID"));
				}

				return publishIds;
			}
		});
	}

	/**
	 * 根据用户id，检索出其拥有权限的文件夹id
	 */
	public List<String> loadAvailablePermLabelId(String userId, Set<String> userRoleIds) throws AbstractIntegratedException, SQLException {
		// User and role targets are ORed. With neither a user id nor roles the query has no WHERE
		// and returns every folder that has a target.
		String sql = "SELECT DISTINCT FPERMLABELID FROM T_ABI_PUBLISH_PERM_TARGET ";
		List<String> params = new ArrayList<String>(10);

		boolean hasWhere = false;

		if (StringUtils.isNotEmpty(userId)) {
			sql += "WHERE (FTARGETTYPE = 0 AND FTARGETID = ?) ";
			params.add(userId);
			hasWhere = true;
		}
		// Roles use target type 1. The keyword is OR when the user clause exists and WHERE
		// otherwise, so either part can stand alone.
		if (CollectionUtils.isNotEmpty(userRoleIds)) {
			sql += (hasWhere ? "OR " : "WHERE ") + "(FTARGETTYPE = 1 AND FTARGETID IN ";
			sql = SqlUtil.appendInCondition(sql, userRoleIds.size()) + ") ";
			params.addAll(userRoleIds);
		}

		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> permLabelIds = new ArrayList<String>(10);

				while (rs.next()) {
					permLabelIds.add(rs.getString("FPERMLABELID"));
				}

				return permLabelIds;
			}
		});
	}

	// 删除文件夹权限
	public void deletePermLabel(String publishId) throws AbstractIntegratedException, SQLException {
		// Removes only folder grants of type '4' for this publish; direct user and role grants
		// stay.
		String sql = "DELETE FROM T_ABI_PERMPUBLISH WHERE FPUBLISHID = ? AND FTYPE = '4'";
		Object[] params = new Object[] { publishId };

		dbExecutor.execute(sql, params);
	}

	/**
	 * 按发布主题、发布来源、空间取发布信息
	 * 
	 * @param tagId
	 * @param source
	 * @param spaceId
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadPublishInfos(String tagId, String source, String spaceId) throws SQLException, AbstractIntegratedException {
		// The source is matched as a raw string against FSOURCE. Inside the handler a local also
		// named source hides this parameter and holds each row's value.
		String sql = "SELECT FID,FNAME,FTYPE,FSOURCE,FTAGID,FANALYSIS,FPATH,FSCHEMAID,FCREATORID,FUPDATETIME,FCREATETIME,FCARRYDATA,FPARENTPUBIDFULLPATH" + " FROM T_ABI_PUBLISH WHERE FTAGID = ? AND FSOURCE = ? AND FSPACEID = ?";

		return dbExecutor.query(sql, new Object[] { tagId, source, spaceId }, new ResultHandler<List<PublishPO>>() {

			@Override
			public List<PublishPO> handle(ResultSet rs) throws SQLException {
				List<PublishPO> publishInfos = new ArrayList<PublishPO>(10);
				while (rs.next()) {
					// 发布定义说明信息(根据定义ID从T_ABI_PUBLISH中取得)
					PublishPO publishInfo = null;
					publishInfo = new PublishPO();
					publishInfo.setId(rs.getString("FID"));
					publishInfo.setName(rs.getString("FNAME"));
					publishInfo.setPublishTargetType(rs.getInt("FTYPE"));
					String source = rs.getString("FSOURCE");
					if (source != null && !"".equals(source.trim()))
						publishInfo.setPublishSourceType(PublishSourceEnum.valueOf(source));
					publishInfo.setTagId(rs.getString("FTAGID"));
					publishInfo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					publishInfo.setPath(rs.getString("FPATH"));
					publishInfo.setSchemaId(rs.getString("FSCHEMAID"));
					publishInfo.setCreatorId(rs.getString("FCREATORID"));
					publishInfo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
					publishInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					publishInfo.setCarryData(rs.getBoolean("FCARRYDATA"));
					publishInfo.setParentPublishIdFullPath(rs.getString("FPARENTPUBIDFULLPATH"));

					publishInfos.add(publishInfo);
				}
				return publishInfos;
			}
		});

	}


	/**
	 * 收集该发布相关的直接授权和文件夹授权权限
	 * 
	 * @param publishId
	 * @param userPermissionList
	 * @param rolePermissionList
	 * @param roleIds
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public void collectUserPermissionsByPublishId(String publishId, final List<OperPermissionVO> userPermissionList, final List<OperPermissionVO> rolePermissionList, final Set<String> roleIds)
			throws SQLException, AbstractIntegratedException {
		// [用户直接授权或者增加了分享权限的用户]
		// 用户查看权限，或者设置了操作权限的
		String authDirectSql = " SELECT T1.FTYPE, T1.FVIEWERID, T2.FTYPE AS FOPERPERMTYPE, T2.FNOOPERAUTHVALUE AS FNOPERMVALUE" + " FROM T_ABI_PERMPUBLISH T1 LEFT JOIN T_ABI_PUB_OPER_PERMISSIONS T2 ON T1.FPUBLISHID = T2.FPUBLISHID" + " WHERE T1.FPUBLISHID = ? AND (T1.FTYPE = '0' OR T1.FTYPE = '1') ";

		// [用户通过文件夹授权的权限]
		String authLabelSql = " SELECT TO_CHAR(T2.FTARGETTYPE) AS FTYPE, T2.FTARGETID AS FVIEWERID, TO_CHAR(T3.FOPERATETYPE) AS FOPERPERMTYPE, T3.FNOPERMVALUE"
                + " FROM T_ABI_PUBLISH T0 LEFT JOIN T_ABI_SASCHEMA S ON T0.FID = S.FBIZTAG "
                + " LEFT JOIN T_ABI_PERMPUBLISH T1 ON T0.FID = T1.FPUBLISHID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T2 ON T2.FPERMLABELID = T1.FVIEWERID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T3 ON T3.FPERMLABELID = T2.FPERMLABELID "
                + " WHERE T0.FID = ? AND T1.FTYPE = '4' AND T2.FTARGETID IS NOT NULL"
                + " AND (T3.FSCENETYPE = CASE" + " WHEN T0.FSOURCE = 'dashboard' THEN 'Dashboard'" + " WHEN T0.FSOURCE = 'extreport' THEN 'Report'" + " WHEN T0.FSOURCE = 'bill' OR T0.FSOURCE = 'subject' THEN (CASE" + " WHEN S.FSOURCE = '0' THEN 'Longer'" + " WHEN S.FSOURCE = '1' THEN 'Square'" + " END) END) ";

		// 发布创建人权限 收集发布创建人信息
		String authOwnerSql = " SELECT '-1' AS FTYPE, FOWNERID AS FVIEWERID, T2.FTYPE AS FOPERPERMTYPE, T2.FNOOPERAUTHVALUE AS FNOPERMVALUE" + " FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PUB_OPER_PERMISSIONS T2 ON T1.FID = T2.FPUBLISHID" + " WHERE T1.FID = ? AND T1.FOWNERID <> ' ' AND T1.FOWNERID IS NOT NULL";

		// Three UNION branches each take publishId once: direct user and role grants, folder
		// grants whose operate scene matches the publish's scene, and the owner row tagged '-1'.
		// The branches must keep the same column count and order.
		String finalSql = authDirectSql + "UNION" + authLabelSql + "UNION" + authOwnerSql;

		// The same id is bound three times, once for each branch, in branch order.
		List<Object> params = new ArrayList<Object>(3);
		params.add(publishId);
		params.add(publishId);
		params.add(publishId);

		dbExecutor.query(finalSql, params.toArray(), new ResultHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				List<OperPermissionVO> ownerOperPermissionList = new ArrayList<OperPermissionVO>();
				while (rs.next()) {
					OperPermissionVO itemVO = new OperPermissionVO();
					String viewerId = rs.getString("FVIEWERID");
					// The folder branch reports the folder's target type as FTYPE, so folder users
					// and roles land in cases 0 and 1 beside the direct grants. Only other values
					// reach the default case.
					int type = rs.getInt("FTYPE");
					int operPermType = rs.getInt("FOPERPERMTYPE");
					int noPermValue = rs.getInt("FNOPERMVALUE");
					itemVO.setType(type);
					itemVO.setViewerId(viewerId);
					itemVO.setOperPermType(operPermType);
					itemVO.setNoOperAuthValue(noPermValue);
					// Roles go to rolePermissionList, and their ids are also added to the caller's
					// roleIds set.
					switch (type) {
					case -1:
						ownerOperPermissionList.add(itemVO);
						itemVO.setType(-1);
						break;
					case 0:
						userPermissionList.add(itemVO);
						break;
					case 1:
						rolePermissionList.add(itemVO);
						roleIds.add(viewerId);
						break;
					default:
						// 通过文件夹授权权限的用户
						userPermissionList.add(itemVO);
						break;
					}
				}
				// Owner entries are collected apart and inserted at index 0 after the loop. They
				// therefore come before every other entry, including any the caller put in the
				// list beforehand.
				userPermissionList.addAll(0, ownerOperPermissionList);// 确保发布创建者总在前面
				// The return value is unused; all results reach the caller through the three
				// collections passed in.
				return null;
			}
		});

	}


	/**
	 * 收集已经授权的发布权限用户ID与角色ID，并统计出哪些用户和角色仅用于Lapp端的查询
	 * 
	 * @param userIds
	 * @param roleIds
	 * @param userIdsOnlyLapp
	 * @param roleIdsOnlyLapp
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void collectAllUserWithPermission(Set<String> userIds, Set<String> roleIds, final Map<String, Boolean> userIdsOnlyLapp, final Map<String, Boolean> roleIdsOnlyLapp)
			throws AbstractIntegratedException, SQLException {
		// The folder subquery has no user filter, so every folder target is joined. Rows whose
		// operate scene is null are kept by the "OR IS NULL" term in the join condition.
		String labelSql = " (SELECT T1.FID, T2.FTARGETTYPE, T2.FTARGETID, T3.FSCENETYPE" + " FROM T_ABI_PERMPUBLISH T0 " + " LEFT JOIN T_ABI_PUBLISH_PERM_LABEL T1 ON T0.FTYPE = '4' AND T0.FVIEWERID = T1.FID "
                + " LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T2 ON T2.FPERMLABELID = T1.FID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T3 ON T3.FPERMLABELID = T1.FID) T_LABEL";
		String labelCondition = " ON T2.FTYPE = '4' AND T2.FVIEWERID = T_LABEL.FID "
                + "AND (T_LABEL.FSCENETYPE = CASE WHEN T1.FSOURCE = 'dashboard' THEN 'Dashboard'" + " WHEN T1.FSOURCE = 'extreport' THEN 'Report'"
				+ " WHEN T1.FSOURCE = 'bill' OR T1.FSOURCE = 'subject' THEN (CASE" + " WHEN S.FSOURCE = '0' THEN 'Longer'" + " WHEN S.FSOURCE = '1' THEN 'Square'" + " END) END OR T_LABEL.FSCENETYPE IS NULL)";

		// 获取所有的用户和角色
		String sql = "SELECT T1.FID, T1.FOWNERID, T1.FSOURCE, T1.FTYPE, T2.FVIEWERID , T2.FTYPE AS FPERMTYPE , T_LABEL.FTARGETTYPE, T_LABEL.FTARGETID"
				+ " FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PERMPUBLISH T2 ON T1.FID = T2.FPUBLISHID"
                + " LEFT JOIN T_ABI_SASCHEMA S ON T1.FID = S.FBIZTAG "
                + " LEFT JOIN" + labelSql + labelCondition + " WHERE (T2.FTYPE IN ('0','1','4') OR T2.FTYPE IS NULL)"
                + " AND T1.FID NOT IN (SELECT FPUBLISHID FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID IS NOT NULL AND FPUBLISHID <> ' ')"
                + " AND NOT EXISTS (SELECT 1 FROM T_ABI_PUB_EMAIL_CONF WHERE FID = T1.FPATH)";
		// Adds the source-type filter produced by PublishUtil. The whole statement runs with an
		// empty parameter array and skips publishes tied to a push record or an email
		// configuration.
		sql += PublishUtil.generateSourceTypeConditionSql(null, true, "T1");
		
		dbExecutor.query(sql, new Object[] {}, new ResultHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String ownerId = rs.getString("FOWNERID");
					// FTYPE here is the publish type, because the grant type is aliased FPERMTYPE.
					// A publish of type '2' counts as a lapp publish for every id on this row.
					boolean publishToLapp = rs.getString("FTYPE").equals("2");
					if (StringUtils.isNotBlank(ownerId)) {
						addIdToMapAndSet(ownerId, userIds, userIdsOnlyLapp, publishToLapp);
					}
					String viewerId = rs.getString("FVIEWERID");
					String permTypeString = rs.getString("FPERMTYPE");
					int permType;
					// No matching grant leaves FPERMTYPE null, which maps to -1, so only the owner
					// is recorded from that row.
					if (permTypeString == null) {
						permType = -1;
					} else {
						permType = Integer.parseInt(permTypeString);
					}
					// Grant type 0 records a user, 1 records a role, and 4 records the folder's
					// target as a user or role by its target type.
					switch (permType) {
					case 0:
						addIdToMapAndSet(viewerId, userIds, userIdsOnlyLapp, publishToLapp);
						break;
					case 1:
						addIdToMapAndSet(viewerId, roleIds, roleIdsOnlyLapp, publishToLapp);
						break;
					case 4:
						int targetType = rs.getInt("FTARGETTYPE");
						String targetId = rs.getString("FTARGETID");
						if (StringUtils.isNotBlank(targetId)) {
							if (targetType == 0) {
								addIdToMapAndSet(targetId, userIds, userIdsOnlyLapp, publishToLapp);
							} else if (targetType == 1) {
								addIdToMapAndSet(targetId, roleIds, roleIdsOnlyLapp, publishToLapp);
							}
						}
						break;
					default:
						break;
					}
				}
				return null;
			}
		});
	}

	/**
	 * Tracks, per id, whether it has only been seen on lapp publishes. The first sighting stores
	 * publishToLapp. A later non-lapp sighting turns true into false, and false never returns to
	 * true, so lapp, lapp, non-lapp ends at false.
	 */
	private void addIdToMapAndSet(String id, Set<String> idSet, Map<String, Boolean> onlyLappMap, boolean publishToLapp) {
		idSet.add(id);
		Boolean isOnlyLapp = onlyLappMap.get(id);
		if (isOnlyLapp == null) {
			onlyLappMap.put(id, publishToLapp);
		} else if (isOnlyLapp == Boolean.TRUE && !publishToLapp) {
			// The identity test above works because autoboxing a boolean always yields the shared
			// Boolean.TRUE or Boolean.FALSE constants.
			onlyLappMap.put(id, false);
		}
	}

	/**
	 * 根据用户id获取其能查看到的所有的发布文件的总数
	 * 
	 * @param userId
	 * @param searchText
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	@SuppressWarnings("squid:S3776")
	public int loadAllPublishInfosByUserIdCount(String userId, String searchText, String currentType, String pathType, String publishType, boolean isQingRpt, boolean hasLappContext)
			throws AbstractIntegratedException, SQLException {
		// The user's role ids are read first, because they decide both the SQL markers and the
		// params. The set must be non-null, since isEmpty is called on it.
		Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);

		// #targetIdSql# is a marker in the folder subquery, replaced below with a role term or
		// removed.
		String labelSql = " (SELECT DISTINCT T1.FID, T2.FTARGETTYPE, T2.FTARGETID, T3.FSCENETYPE" + " FROM T_ABI_PERMPUBLISH T0 INNER JOIN T_ABI_PUBLISH_PERM_LABEL T1 ON T0.FTYPE = '4' AND T0.FVIEWERID = T1.FID " + " LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T2 ON T2.FPERMLABELID = T1.FID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T3 ON T3.FPERMLABELID = T1.FID" + " WHERE T0.FTYPE = '4' AND ((T2.FTARGETTYPE = '0' AND T2.FTARGETID = ?) #targetIdSql#)) T_LABEL";
		String labelCondition = " ON T2.FTYPE = '4' AND T2.FVIEWERID = T_LABEL.FID "
                + "AND (T_LABEL.FSCENETYPE = CASE WHEN T1.FSOURCE = 'dashboard' THEN 'Dashboard'" + " WHEN T1.FSOURCE = 'extreport' THEN 'Report'"
				+ " WHEN T1.FSOURCE = 'bill' OR T1.FSOURCE = 'subject' THEN (CASE" + " WHEN S.FSOURCE = '0' THEN 'Longer'" + " WHEN S.FSOURCE = '1' THEN 'Square'" + " END) END OR T_LABEL.FSCENETYPE IS NULL)";
		// Counts distinct publishes the user owns or can reach through a direct, role or folder
		// grant. #viewerIdSql# is replaced together with #targetIdSql# before the query runs.
		String sql = "SELECT COUNT(DISTINCT T1.FID) AS PUBLISHCOUNT"
				+ " FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PERMPUBLISH T2 ON T1.FID = T2.FPUBLISHID LEFT JOIN T_ABI_SASCHEMA S ON T1.FID = S.FBIZTAG"
                + " LEFT JOIN "
                + labelSql
                + labelCondition
                + " WHERE T1.FTYPE <> '6' AND (T1.FOWNERID = ? OR (T2.FTYPE = '0' AND T2.FVIEWERID = ?) #viewerIdSql# OR (T2.FTYPE = '4' AND T2.FVIEWERID = T_LABEL.FID))"
                + " AND T1.FID NOT IN (SELECT FPUBLISHID FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID IS NOT NULL AND FPUBLISHID <> ' ')"
                + " AND NOT EXISTS (SELECT 1 FROM T_ABI_PUB_EMAIL_CONF WHERE FID = T1.FPATH)";

		// Without a lapp context, type '2' publishes are excluded from the count.
		if (!hasLappContext) {
			sql += " AND T1.FTYPE <> '2'";
		}
		// With roles, both markers become role IN lists; without roles, both are removed so no
		// empty IN list remains.
		if (!roleIds.isEmpty()) {
			String viewerIdSql = "OR (T2.FTYPE = '1' AND T2.FVIEWERID IN #viewerIds#)";
			String targetIdSql = "OR (T2.FTARGETTYPE = '1' AND (T2.FTARGETID IN #targetIds#))";

			// Builds the role placeholder group on its own, so the same group can be spliced into
			// both templates.
			String viewerIds = SqlUtil.appendInCondition("", roleIds.size());
			String targetIds = SqlUtil.appendInCondition("", roleIds.size());

			viewerIdSql = viewerIdSql.replace("#viewerIds#", viewerIds);
			targetIdSql = targetIdSql.replace("#targetIds#", targetIds);

			sql = sql.replace("#viewerIdSql#", viewerIdSql).replace("#targetIdSql#", targetIdSql);
		} else {
			sql = sql.replace("#viewerIdSql#", "").replace("#targetIdSql#", "");
		}

		// Params follow placeholder position in the text: the folder subquery's user and roles
		// first, then owner, direct viewer and role viewer. User u with roles {r1, r2} gives {u,
		// r1, r2, u, u, r1, r2}.
		List<Object> params = new ArrayList<Object>(5);
		params.add(userId);
		params.addAll(roleIds);
		params.add(userId);
		params.add(userId);
		params.addAll(roleIds);

		// 前端有输入搜索框输入名称
		StringBuilder whereClause = new StringBuilder();
		// Names longer than 36 characters have their last 36 removed before matching, and UPPER on
		// both sides makes the match case-insensitive.
		if (StringUtils.isNotEmpty(searchText)) {
			whereClause.append(" AND UPPER(").append(" CASE WHEN LENGTH(T1.FNAME) > 36 THEN LEFT(T1.FNAME, LENGTH(T1.FNAME) - 36)").append(" ELSE T1.FNAME END) LIKE ? ");
			params.add("%" + searchText.toUpperCase() + "%");
		}
		String sourceCondition = "";
		// isQingRpt wins and keeps only extreport. A null currentType excludes extreport. square,
		// moduleLonger and dashboard each map to their own filter, and any other value adds no
		// source filter.
		if (isQingRpt) {
			sourceCondition = "AND T1.FSOURCE = 'extreport' ";
		} else if (currentType == null) {
			sourceCondition = "AND T1.FSOURCE <> 'extreport' ";
		} else if (currentType.equals("square")) {
			sourceCondition = "AND S.FSOURCE = '1' ";
		} else if (currentType.equals("moduleLonger")) {
			sourceCondition = "AND S.FSOURCE = '0' ";
		} else if (currentType.equals("dashboard")) {
			sourceCondition = "AND T1.FSOURCE = 'dashboard' ";
		}

		whereClause.append(sourceCondition);
		if (StringUtils.isNotBlank(pathType)) {
			whereClause.append(" AND T1.FTYPE = ? ");
			params.add(pathType);
		}

		// preset keeps only records owned by the preset user and publish excludes them; any other
		// publishType adds no owner filter.
		String presetUserId = IntegratedHelper.getPresetUserId();
		if ("preset".equals(publishType)) {
			whereClause.append(" AND T1.FOWNERID = ? ");
			params.add(presetUserId);
		} else if ("publish".equals(publishType)) {
			whereClause.append(" AND T1.FOWNERID != ? ");
			params.add(presetUserId);
		}

		sql += whereClause;

		return dbExecutor.query(sql, params.toArray(), new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				// COUNT always returns one row, so the 0 fallback covers only an empty result set.
				if (rs.next()) {
					int publishCount = rs.getInt("PUBLISHCOUNT");
					return publishCount;
				}
				return 0;
			}

		});
	}

	/**
	 * 根据用户id获取其能查看到的所有的发布文件信息
	 * 
	 * @param userId
	 * @param pageSize
	 * @param offset
	 * @param searchText
	 * @param sortField
	 * @param sortOrder
	 * @param appMenuPublishIds
	 *            结果返回：应用菜单发布id
	 * @param centerPaths
	 *            结果返回：中心菜单发布路径
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	@SuppressWarnings("squid:S3776")
	public List<PublishInfoVO> loadAllPublishInfosByUserId(String userId, final Integer pageSize, Integer offset, String searchText, String currentType, String pathType, String publishType, String sortField,
			String sortOrder, Set<String> appMenuPublishIds, Set<String> centerPaths, Set<String> cardPaths, Set<String> lappPublishIds, boolean isQingRpt, boolean hasLappContext) throws AbstractIntegratedException,
			SQLException {
		// If either sort field or order is missing, both default to createTime DESC.
		if (sortField == null || sortOrder == null) {
			sortField = "createTime";
			sortOrder = "DESC";
		}

		// 拼接排序条件
		String sqlSortFieldAndOrder = PublishUtil.generateSortConditionSql(sortField, sortOrder,"T1");
		// 获取所有的发布列表
		String labelSql = " (SELECT DISTINCT T1.FID, T2.FTARGETTYPE, T2.FTARGETID, T3.FSCENETYPE" + " FROM T_ABI_PERMPUBLISH T0 INNER JOIN T_ABI_PUBLISH_PERM_LABEL T1 ON T0.FTYPE = '4' AND T0.FVIEWERID = T1.FID" + " LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T2 ON T2.FPERMLABELID = T1.FID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T3 ON T3.FPERMLABELID = T1.FID" + " WHERE T0.FTYPE = '4' AND ((T2.FTARGETTYPE = '0' AND T2.FTARGETID = ?) #targetIdSql#)) T_LABEL";
		String labelCondition = " ON T2.FTYPE = '4' AND T2.FVIEWERID = T_LABEL.FID "
                + "AND (T_LABEL.FSCENETYPE = CASE WHEN T1.FSOURCE = 'dashboard' THEN 'Dashboard'" + " WHEN T1.FSOURCE = 'extreport' THEN 'Report'"
				+ " WHEN T1.FSOURCE = 'bill' OR T1.FSOURCE = 'subject' THEN (CASE" + " WHEN S.FSOURCE = '0' THEN 'Longer'" + " WHEN S.FSOURCE = '1' THEN 'Square'" + " END) END OR T_LABEL.FSCENETYPE IS NULL)";
		// "TOP %s,%s" is a String.format slot filled with pageSize and offset below, or removed
		// when paging is off. Any literal percent sign added to this SQL would then be read by
		// String.format too.
		String sql = "SELECT DISTINCT TOP %s,%s T1.FID, T1.FNAME, T1.FOWNERID, T1.FCREATETIME, T1.FTYPE, T1.FSOURCE, T1.FPATH, T3.FID AS FSPACEID, T3.FSPACETYPE, T3.FNAME AS FSPACENAME, S.FSOURCE AS FSCHEMATYPE "
                + " FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PERMPUBLISH T2 ON T1.FID = T2.FPUBLISHID LEFT JOIN T_ABI_COLLABORATION_SPACE T3 ON T1.FSPACEID = T3.FID LEFT JOIN T_ABI_SASCHEMA S ON T1.FID = S.FBIZTAG"
                + " LEFT JOIN " + labelSql + labelCondition + " WHERE T1.FTYPE <> '6' "
                + " AND (T1.FOWNERID = ? OR (T2.FTYPE = '0' AND T2.FVIEWERID = ?) #viewerIdSql# OR (T2.FTYPE = '4' AND T2.FVIEWERID = T_LABEL.FID))"
                + " AND T1.FID NOT IN (SELECT FPUBLISHID FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID IS NOT NULL AND FPUBLISHID <> ' ')"
                + " AND NOT EXISTS (SELECT 1 FROM T_ABI_PUB_EMAIL_CONF WHERE FID = T1.FPATH)";

		// Without a lapp context, type '2' publishes are left out, as in the count query, so the
		// page and the total agree.
		if (!hasLappContext) {
			sql += " AND T1.FTYPE <> '2'";
		}

		String sourceCondition = "";

		if (isQingRpt) {
			sourceCondition = "AND T1.FSOURCE = 'extreport'";
		} else if (currentType == null) {
			sourceCondition = "AND T1.FSOURCE <> 'extreport'";
		} else if (currentType.equals("square")) {
			sourceCondition = "AND S.FSOURCE = '1' ";
		} else if (currentType.equals("moduleLonger")) {
			sourceCondition = "AND S.FSOURCE = '0' ";
		} else if (currentType.equals("dashboard")) {
			sourceCondition = "AND T1.FSOURCE = 'dashboard' ";
		}

		// The roles are read here, and the markers are replaced just as in the count query.
		Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);		
		if (roleIds.size() > 0) {
			String viewerIdSql = "OR (T2.FTYPE = '1' AND T2.FVIEWERID IN #viewerIds#)";
			String targetIdSql = "OR (T2.FTARGETTYPE = '1' AND (T2.FTARGETID IN #targetIds#))";

			String viewerIds = SqlUtil.appendInCondition("", roleIds.size());
			String targetIds = SqlUtil.appendInCondition("", roleIds.size());

			viewerIdSql = viewerIdSql.replace("#viewerIds#", viewerIds);
			targetIdSql = targetIdSql.replace("#targetIds#", targetIds);

			sql = sql.replace("#viewerIdSql#", viewerIdSql).replace("#targetIdSql#", targetIdSql);
		} else {
			sql = sql.replace("#viewerIdSql#", "").replace("#targetIdSql#", "");
		}

		// Paging is applied only when both values are given. A pageSize of 20 and an offset of 40
		// give "SELECT DISTINCT TOP 20,40 ...".
		if (pageSize != null && offset != null) {
			sql = String.format(sql, pageSize, offset);
		} else {
			sql = sql.replace("TOP %s,%s", "");
		}
		// Base params use the same order as the count query; the optional filters then append
		// their values in the order their clauses are added.
		StringBuilder sqlSelect = new StringBuilder(sql);
		List<Object> params = new ArrayList<Object>(5);
		params.add(userId);
		params.addAll(roleIds);
		params.add(userId);
		params.add(userId);
		params.addAll(roleIds);

		// 用户输入搜索框中的名称
		if (StringUtils.isNotEmpty(searchText)) {
			sqlSelect.append(" AND UPPER(").append(" CASE WHEN LENGTH(T1.FNAME) > 36 THEN LEFT(T1.FNAME, LENGTH(T1.FNAME) - 36)").append(" ELSE T1.FNAME END) LIKE ? ");
			params.add("%" + searchText.toUpperCase() + "%");
		}
		// 是否已选择了发布路径
		String pathFilterClause = "";
		if (StringUtils.isNotEmpty(pathType)) {
			pathFilterClause = " AND T1.FTYPE = ? ";
			params.add(pathType);
		}

		// 是否是预制用户
		String publishTypeFilterClause = "";
		String presetUserId = IntegratedHelper.getPresetUserId();
		if ("preset".equals(publishType)) {
			publishTypeFilterClause = " AND T1.FOWNERID = ? ";
			params.add(presetUserId);
		} else if ("publish".equals(publishType)) {
			publishTypeFilterClause = " AND T1.FOWNERID != ? ";
			params.add(presetUserId);
		}
		// The clauses are appended as source, path and owner filter, and params were added in path
		// then owner order, with search before them. The sort clause comes last.
		sqlSelect.append(sourceCondition).append(pathFilterClause).append(publishTypeFilterClause).append(sqlSortFieldAndOrder);
		return dbExecutor.query(sqlSelect.toString(), params.toArray(), new ResultHandler<List<PublishInfoVO>>() {

			@Override
			public List<PublishInfoVO> handle(ResultSet rs) throws SQLException {
				List<PublishInfoVO> infoVOList = new ArrayList<PublishInfoVO>(8);
				while (rs.next()) {
					PublishInfoVO info = new PublishInfoVO();
					info.setPublishId(rs.getString("FID"));
					info.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					String publishName = rs.getString("FNAME");
					// Strips the last 36 characters from long names, the same rule the search
					// applies, so displayed names match what was searched.
					if (publishName.length() > 36) {
						publishName = publishName.substring(0, publishName.length() - 36);
					}
					info.setPublishName(publishName);
					info.setPublishSourceType(rs.getString("FSOURCE"));
					info.setSchemaType(rs.getString("FSCHEMATYPE"));
					String spaceType = rs.getString("FSPACETYPE");
					info.setSpaceType(spaceType);
					// Publishes in a collaboration space report the space id as their user id; all
					// others report the owner.
					if (String.valueOf(SpaceType.COLLABORATION.getValue()).equals(spaceType)) {
						info.setUserId(rs.getString("FSPACEID"));
					} else {
						info.setUserId(rs.getString("FOWNERID"));
					}
					// getUserId is dereferenced here, so a null space id or owner id would throw.
					info.setPreset(info.getUserId().equals(presetUserId));
					info.setSpaceName(rs.getString("FSPACENAME"));
					// getInt gives 0 for a NULL type, and the switch unboxes the Integer.
					Integer targetType = rs.getInt("FTYPE");
					info.setPublishTargetType(targetType);
					// The caller's sets collect app-menu ids (type 0), center paths (type 1), lapp
					// ids (type 2) and card group paths (type 5) for later lookups. Only types 1
					// and 5 also set publishPath on the VO.
					switch (targetType) {
						case 0:
							// 过滤出发布到应用菜单的发布id
							appMenuPublishIds.add(rs.getString("FID"));
							break;
						case 1:
							// 过滤出发布到中心菜单的发布路径
							centerPaths.add(rs.getString("FPATH"));
							info.setPublishPath(rs.getString("FPATH"));
							break;
						case 2:
							lappPublishIds.add(rs.getString("FID"));
							break;
						case 5: 
							//收集卡片的分组,设置路径名称
							cardPaths.add(rs.getString("FPATH"));
							info.setPublishPath(rs.getString("FPATH"));
							break;
						default:
							break;
					}

					infoVOList.add(info);
				}
				return infoVOList;
			}

		});
	}

	/**
	 * @param searchText
	 * @param currentType
	 * @param currentPath
	 * @param currentPublishType
	 * @param userToPublish
	 * @param roleToPublish
	 * @param lappPublishIds
	 *            值传递：lapp类型关联的方签发布id
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	@SuppressWarnings("squid:S3776")
	public void getHitNumberOfAllPath(final String searchText, final String currentType, String currentPath, final String currentPublishType, final Map<String, Set<String>> userToPublish, final Map<String, Set<String>> roleToPublish, final Set<String> lappPublishIds, boolean isQingRpt, boolean excludeLapp)
			throws AbstractIntegratedException, SQLException {
		// The folder subquery has no user filter, so every folder target is joined and reported
		// per publish.
		String labelSql = " (SELECT DISTINCT T1.FID, T2.FTARGETTYPE, T2.FTARGETID, T3.FSCENETYPE" + " FROM T_ABI_PERMPUBLISH T0 INNER JOIN T_ABI_PUBLISH_PERM_LABEL T1 ON T0.FTYPE = '4' AND T0.FVIEWERID = T1.FID" + " LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T2 ON T2.FPERMLABELID = T1.FID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T3 ON T3.FPERMLABELID = T1.FID) T_LABEL";
		// Joins a folder only when the grant is type '4' and the folder's operate scene matches
		// the publish's scene, or the folder has no operate row.
		String labelCondition = " ON TQP.FTYPE = '4' AND T_LABEL.FID = TQP.FVIEWERID "
                + "AND (T_LABEL.FSCENETYPE = CASE WHEN P.FSOURCE = 'dashboard' THEN 'Dashboard'" + " WHEN P.FSOURCE = 'extreport' THEN 'Report'"
				+ " WHEN P.FSOURCE = 'bill' OR P.FSOURCE = 'subject' THEN (CASE" + " WHEN S.FSOURCE = '0' THEN 'Longer'" + " WHEN S.FSOURCE = '1' THEN 'Square'" + " END) END OR T_LABEL.FSCENETYPE IS NULL)";
		// Lists each publish with its owner, grants and folder targets, excluding type '6' and
		// publishes tied to a push record or an email configuration.
		String sql = "SELECT P.FNAME, P.FOWNERID, P.FID, P.FTYPE AS FPUBLISHTARGETTYPE, TQP.FTYPE, TQP.FVIEWERID, T_LABEL.FTARGETTYPE , T_LABEL.FTARGETID "
				+ " FROM T_ABI_PUBLISH P LEFT JOIN T_ABI_SASCHEMA S ON P.FID = S.FBIZTAG "
                + " LEFT JOIN T_ABI_PERMPUBLISH TQP ON P.FID = TQP.FPUBLISHID LEFT JOIN " + labelSql + labelCondition
                + " WHERE P.FTYPE <> '6' AND (TQP.FTYPE IN ('0', '1', '4') OR TQP.FTYPE IS NULL)"
                + " AND P.FID NOT IN (SELECT FPUBLISHID FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID IS NOT NULL AND FPUBLISHID <> ' ')"
                + " AND NOT EXISTS (SELECT 1 FROM T_ABI_PUB_EMAIL_CONF WHERE FID = P.FPATH)";
		// isQingRpt keeps only extreport. A blank currentType excludes extreport, and an
		// unrecognised non-blank value adds no source filter.
		if (isQingRpt) {
			sql += " AND P.FSOURCE = 'extreport' ";
		} else {
			if (StringUtils.isNotBlank(currentType)) {
				if (currentType.equals("square")) {
					sql += " AND S.FSOURCE = '1' ";
				} else if (currentType.equals("moduleLonger")) {
					sql += " AND S.FSOURCE = '0' ";
				} else if (currentType.equals("dashboard")) {
					sql += "AND P.FSOURCE = 'dashboard' ";
				}
			} else {
				sql += " AND P.FSOURCE <> 'extreport' ";
			}
		}
		// Params are added in the order their clauses are appended: path type, search text, then
		// preset id.
		List<Object> params = new ArrayList<Object>(5);
		if (StringUtils.isNotBlank(currentPath)) {
			sql += " AND P.FTYPE=?";
			params.add(currentPath);
		}
		if (StringUtils.isNotBlank(searchText)) {
			params.add("%" + searchText.toUpperCase() + "%");
			sql += " AND UPPER( CASE WHEN LENGTH(P.FNAME) > 36 THEN LEFT(P.FNAME, LENGTH(P.FNAME) - 36) ELSE P.FNAME END) LIKE ? ";
		}

		// preset keeps only records owned by the preset user; publish excludes them.
		if ("preset".equals(currentPublishType)) {
			String presetUserId = IntegratedHelper.getPresetUserId();
			params.add(presetUserId);
			sql += " AND P.FOWNERID = ? ";
		} else if ("publish".equals(currentPublishType)) {
			String presetUserId = IntegratedHelper.getPresetUserId();
			params.add(presetUserId);
			sql += " AND P.FOWNERID != ? ";
		}
		// excludeLapp drops type '2' publishes, so they reach neither the maps nor lappPublishIds.
		if (excludeLapp) {
			sql += " AND P.FTYPE <> '2'";
		}

		dbExecutor.query(sql, params.toArray(), new ResultHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// FTYPE is the grant type here. An unmatched LEFT JOIN gives NULL, which
					// getInt reads as 0, so case 0 then receives a null viewer that
					// addToViewerPublishMap skips.
					int type = rs.getInt("FTYPE");
					String publishId = rs.getString("FID");
					// 增加发布所有者
					addToViewerPublishMap(rs.getString("FOWNERID"), publishId, userToPublish);
					// 关联方签发布id，记录下来
					String publishTargetType = rs.getString("FPUBLISHTARGETTYPE");
					// FPUBLISHTARGETTYPE '2' marks a lapp publish, and its id is recorded whatever
					// grant the row carries.
					if (publishTargetType.equals("2")) {
						lappPublishIds.add(publishId);
					}
					// Grant 0 maps a user, 1 maps a role, and 4 maps the folder target by its
					// type, 0 for a user and 1 for a role.
					switch (type) {
					case 0:
						String userId = rs.getString("FVIEWERID");
						addToViewerPublishMap(userId, publishId, userToPublish);
						break;
					case 1:
						String roleId = rs.getString("FVIEWERID");
						addToViewerPublishMap(roleId, publishId, roleToPublish);
						break;
					case 4:
						int targetType = rs.getInt("FTARGETTYPE");
						if (targetType == 0) {
							String targetUserId = rs.getString("FTARGETID");
							addToViewerPublishMap(targetUserId, publishId, userToPublish);
						} else if (targetType == 1) {
							String targetRoleId = rs.getString("FTARGETID");
							addToViewerPublishMap(targetRoleId, publishId, roleToPublish);
						}
						break;
					default:
						break;
					}
				}
				return null;
			}
		});
	}

	/**
	 * Skips empty viewer ids. Otherwise it adds the publish id to that viewer's set, creating the
	 * set on first use, so duplicates collapse.
	 */
	private void addToViewerPublishMap(String viewerId, String publishId, Map<String, Set<String>> toPublishMap) {
		if (StringUtils.isEmpty(viewerId)) {
			return;
		}
		if (toPublishMap.containsKey(viewerId)) {
			Set<String> publishIds = toPublishMap.get(viewerId);
			publishIds.add(publishId);
		} else {
			Set<String> publishIds = new HashSet<String>(5);
			publishIds.add(publishId);
			toPublishMap.put(viewerId, publishIds);
		}
	}

	/**
	 * Returns the user's own grants on the given publishes from three UNION branches: direct user
	 * and role grants, folder grants with a matching scene, and owner rows.
	 */
	public List<OperPermissionVO> loadUserPermissionsDetail(String userId, List<String> publishIds) throws AbstractIntegratedException, SQLException {
		// [用户直接授权或者增加了分享权限的用户]
		// 用户查看权限，或者设置了操作权限的
		String authDirectSql = " SELECT T1.FPUBLISHID, T1.FTYPE, T1.FVIEWERID, T2.FTYPE AS FOPERPERMTYPE, T2.FNOOPERAUTHVALUE AS FNOPERMVALUE, '' AS FNAME"
				+ " FROM T_ABI_PERMPUBLISH T1 LEFT JOIN T_ABI_PUB_OPER_PERMISSIONS T2 ON T1.FPUBLISHID = T2.FPUBLISHID"
				+ " WHERE T1.FPUBLISHID IN #publishSql# AND ((T1.FTYPE = '0' AND T1.FVIEWERID = ?) #viewerIdSql#) ";

		// [用户通过文件夹授权的权限，或者通过文件夹授权但是直接授权了其他类型权限的用户]
		String authLabelSql = " SELECT DISTINCT T1.FPUBLISHID, T1.FTYPE, T2.FID AS FVIEWERID, TO_CHAR(T4.FOPERATETYPE) AS FOPERPERMTYPE, T4.FNOPERMVALUE, T2.FNAME"
                + " FROM T_ABI_PUBLISH T0 LEFT JOIN T_ABI_SASCHEMA S ON T0.FID = S.FBIZTAG "
                + " LEFT JOIN T_ABI_PERMPUBLISH T1 ON T0.FID = T1.FPUBLISHID"
                + " INNER JOIN T_ABI_PUBLISH_PERM_LABEL T2 ON T2.FID = T1.FVIEWERID"
                + " LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T3 ON T3.FPERMLABELID = T2.FID "
                + " LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T4 ON T4.FPERMLABELID = T2.FID "
                + " WHERE T1.FPUBLISHID IN #publishSql# AND ((T3.FTARGETTYPE = '0' AND T3.FTARGETID = ?) #targetIdSql# ) "
				+ " AND (T4.FSCENETYPE = CASE" + " WHEN T0.FSOURCE = 'dashboard' THEN 'Dashboard'" + " WHEN T0.FSOURCE = 'extreport' THEN 'Report'" + " WHEN T0.FSOURCE = 'bill' OR T0.FSOURCE = 'subject' THEN (CASE" + " WHEN S.FSOURCE = '0' THEN 'Longer'"
				+ " WHEN S.FSOURCE = '1' THEN 'Square'" + " END) END) ";

		// [发布创建者的权限]
		String authOwnerSql = " SELECT T1.FID AS FPUBLISHID, '-1' AS FTYPE, FOWNERID AS FVIEWERID, T2.FTYPE AS FOPERPERMTYPE, T2.FNOOPERAUTHVALUE AS FNOPERMVALUE, '' AS FANME"
                + " FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PUB_OPER_PERMISSIONS T2 ON T1.FID = T2.FPUBLISHID"
                + " WHERE T1.FID IN #publishSql# AND T1.FOWNERID <> ' ' AND T1.FOWNERID IS NOT NULL ";

		// The column names of a UNION come from its first branch, so the owner branch's last
		// column is still read as FNAME.
		String finalSql = authDirectSql + "UNION" + authLabelSql + "UNION" + authOwnerSql;

		// One placeholder group sized to publishIds. replaceAll puts it in each of the three
		// branches.
		String publishSql = SqlUtil.appendInCondition("", publishIds.size());
		finalSql = finalSql.replaceAll("#publishSql#", publishSql);

		// With roles, viewer and target role terms are spliced in; without roles, both markers are
		// removed.
		Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);

		if (!roleIds.isEmpty()) {
			String viewerIdSql = "OR (T1.FTYPE = '1' AND T1.FVIEWERID IN #roleIdSql#)";
			String targetIdSql = "OR (T3.FTARGETTYPE = '1' AND (T3.FTARGETID IN #roleIdSql#))";
			String roleIdSql = SqlUtil.appendInCondition("", roleIds.size());

			viewerIdSql = viewerIdSql.replace("#roleIdSql#", roleIdSql);
			targetIdSql = targetIdSql.replace("#roleIdSql#", roleIdSql);

			finalSql = finalSql.replace("#viewerIdSql#", viewerIdSql).replace("#targetIdSql#", targetIdSql);
		} else {
			finalSql = finalSql.replace("#viewerIdSql#", "").replace("#targetIdSql#", "");
		}

		// Params follow branch order: ids, user and roles for the direct branch; the same again
		// for the folder branch; then ids for the owner branch. Ids [p1, p2], user u and no roles
		// give {p1, p2, u, p1, p2, u, p1, p2}.
		List<Object> params = new ArrayList<Object>(5);
		params.addAll(publishIds);
		params.add(userId);
		if (!roleIds.isEmpty()) {
			params.addAll(roleIds);
		}
		params.addAll(publishIds);
		params.add(userId);
		if (!roleIds.isEmpty()) {
			params.addAll(roleIds);
		}
		params.addAll(publishIds);

		return dbExecutor.query(finalSql, params.toArray(), new ResultHandler<List<OperPermissionVO>>() {

			@Override
			public List<OperPermissionVO> handle(ResultSet rs) throws SQLException {
				List<OperPermissionVO> operPermissionList = new ArrayList<OperPermissionVO>(8);
				while (rs.next()) {
					OperPermissionVO operPermissionVO = new OperPermissionVO();
					String publishId = rs.getString("FPUBLISHID");
					String viewerId = rs.getString("FVIEWERID");
					String name = rs.getString("FNAME");
					int type = rs.getInt("FTYPE");
					int operPermType = rs.getInt("FOPERPERMTYPE");
					int noPermValue = rs.getInt("FNOPERMVALUE");
					// The owner branch filters out null owners, so viewerId is non-null when
					// equals is called on it.
					if (type == -1) {
						if (!viewerId.equals(userId)) {
							// 创建者记录只保留当前用户自己的
							continue;
						}
					}
					operPermissionVO.setType(type);
					operPermissionVO.setViewerId(viewerId);
					operPermissionVO.setOperPermType(operPermType);
					operPermissionVO.setNoOperAuthValue(noPermValue);
					operPermissionVO.setName(name);
					operPermissionVO.setPublishId(publishId);

					operPermissionList.add(operPermissionVO);
				}

				return operPermissionList;
			}
		});
	}

	/**
	 * True when the preset user owns at least one publish within the report sources, or within the
	 * non-report sources, as isQingRpt selects.
	 */
	public boolean existPresetPublish(boolean isQingRpt) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT COUNT(*) AS FPUBLISHCOUNT FROM T_ABI_PUBLISH P WHERE P.FOWNERID = ? " + (isQingRpt ? " AND P.FSOURCE = 'extreport' " : " AND P.FSOURCE <> 'extreport' ");

		String presetUserId = IntegratedHelper.getPresetUserId();
		return dbExecutor.query(sql, new Object[] { presetUserId }, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getInt("FPUBLISHCOUNT") != 0;
				}
				return false;
			}
		});
	}

	/**
	 * 判断给定的userid是否是当前发布的所有者（创建者）
	 * 
	 * @param publishId
	 * @param userId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean isPublishOwner(String publishId, String userId) throws AbstractIntegratedException, SQLException {
		// True when the publish exists and its FOWNERID equals userId.
		String sql = "SELECT 1 FROM T_ABI_PUBLISH WHERE FID = ? AND FOWNERID = ?";
		return dbExecutor.query(sql, new Object[] { publishId, userId }, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}

	/**
	 * Groups by name so each name appears once, newest latest-update first. It filters by modifier
	 * rather than creator.
	 */
	public List<String> getAllPublishedRecordName(String userId, String publishSourceType, String publishTargetType) throws AbstractIntegratedException, SQLException {
		String sql = "select fname from t_abi_publish where FMODIFIERID = ? and fsource = ? " + "and ftype = ? " + "group by fname order by max(fupdatetime) desc";
		Object[] params = new Object[3];
		params[0] = userId;
		params[1] = publishSourceType;
		params[2] = publishTargetType;
		return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> publishedName = new ArrayList<String>(20);
				while (rs.next()) {
					String fname = rs.getString("fname");
					publishedName.add(fname);
				}
				return publishedName;
			}
		});

	}

	/**
	 * Same as getAllPublishedRecordName without the source filter.
	 */
	public List<String> getTargetAllPublishedRecordName(String userId, String publishTargetType) throws AbstractIntegratedException, SQLException {
		String sql = "select fname from t_abi_publish where FMODIFIERID = ? and ftype = ? group by fname order by max(fupdatetime) desc";
		Object[] params = new Object[2];
		params[0] = userId;
		params[1] = publishTargetType;
		return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> publishedName = new ArrayList<String>(20);
				while (rs.next()) {
					String fname = rs.getString("fname");
					publishedName.add(fname);
				}
				return publishedName;
			}
		});
	}

	/**
	 * A type '4' grant expands into one row per folder target, so a folder with several targets
	 * adds several pairs.
	 */
	public void collectPublishAllAuthTarget(String publishId, final Set<ValueTextPair> users, final Set<ValueTextPair> roles) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT T1.FID, T2.FVIEWERID , T2.FTYPE AS FPERMTYPE , T4.FTARGETTYPE, T4.FTARGETID" + " FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_PERMPUBLISH T2 ON T1.FID = T2.FPUBLISHID"
				+ " LEFT JOIN T_ABI_PUBLISH_PERM_LABEL T3 ON T2.FVIEWERID = T3.FID AND T2.FTYPE = '4' LEFT JOIN T_ABI_PUBLISH_PERM_TARGET T4 ON T4.FPERMLABELID = T3.FID "
				+ " WHERE T1.FID = ? AND (T2.FTYPE IN ('0', '1', '4'))";

		dbExecutor.query(sql, new Object[] { publishId }, new ResultHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String viewerId = rs.getString("FVIEWERID");
					String permTypeString = rs.getString("FPERMTYPE");
					int permType;
					if (permTypeString == null) {
						permType = -1;
					} else {
						permType = Integer.parseInt(permTypeString);
					}
					// Each pair stores the raw id as both value and text, and a new pair is
					// created for every row.
					ValueTextPair valueTextPair = new ValueTextPair();
					switch (permType) {
					case 0:
						valueTextPair.setValue(viewerId);
						valueTextPair.setText(viewerId);
						users.add(valueTextPair);
						break;
					case 1:
						valueTextPair.setValue(viewerId);
						valueTextPair.setText(viewerId);
						roles.add(valueTextPair);
						break;
					// Folder targets are split by type: 0 goes to users and 1 to roles. Blank
					// target ids are skipped.
					case 4:
						int targetType = rs.getInt("FTARGETTYPE");
						String targetId = rs.getString("FTARGETID");
						if (StringUtils.isNotBlank(targetId)) {
							if (targetType == 0) {
								valueTextPair.setValue(targetId);
								valueTextPair.setText(targetId);
								users.add(valueTextPair);
							} else if (targetType == 1) {
								valueTextPair.setValue(targetId);
								valueTextPair.setText(targetId);
								roles.add(valueTextPair);
							}
						}
						break;
					default:
						break;
					}
				}
				return null;
			}
		});
	}
}
