/*
 * Reads and writes a folder tree of up to four levels that holds published analysis items, kept in
 * two tables: T_ABI_CENTER maps a folder name to an id, and T_ABI_CENTER_RELATION stores one row
 * per folder path, with the ids of each level in FCENTERID through FCENTERID3 plus an owning
 * space. Publishes in T_ABI_PUBLISH point at a relation row through FPATH, so most loaders join
 * publish, relation and four aliased center lookups, then take the deepest non-blank level as the
 * current folder. Writes go through saveCenterGroup and updateCenterGroup, which resolve a name to
 * an id, reject a sibling with the same id, then insert or rewrite relation rows. Database work
 * builds parameterised SQL and hands it, with a ResultHandler that maps rows, to the shared
 * IDBExecutor, while the UserContext supplies the current user and localized labels.
 */
package com.dornemex.abi.publish.target.analysiscenter.dao;

import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.target.analysiscenter.exception.ACFolderNameDuplicateException;
import com.dornemex.abi.publish.target.analysiscenter.model.AbstractQingCenterVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterMenuVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.sqlcondition.InSqlConditionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据工作台DAO
 */
public class AnalysisCenterDAO {

	/**
	 * Every query, insert and delete in this class runs through this executor, which also
	 * generates the string FIDs for new rows through genStringId.
	 */
	private IDBExecutor dbExecutor;
	/**
	 * Supplies the current user id for the "my" loaders, the order table and the name lookups, and
	 * the locale for the Messages.getMLS labels.
	 */
	private UserContext userContext;
	
	/** 我的轻分析ID */
	public static final String MY_QING_ANALYSIS_ID = "c81a0135-1157-41a4-8e08-de55179916c1"; // 固定id
	/**
	 * Value of addType that makes saveCenterGroup and checkAddCenterGroupNameExist treat the VO's
	 * deepest set level as the parent and add one level below it; any other value, null included,
	 * adds a sibling at the VO's own level.
	 */
	public static final String ADD_SUB = "ADD_SUB"; // 添加下级标识

	private static final String SQUARE = "square";
	private static final String ALL = "all";

	/**
	 * Neither argument is checked here; both must be non-null before any method is called, since
	 * nearly every method uses the executor and several read the user context.
	 */
	public AnalysisCenterDAO(UserContext userContext, IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	/**
	 * Decides whether the folder about to be created already exists at its target position. The
	 * WHERE clause fixes the space and every ancestor level and compares the new level's column
	 * with newCenterGoupId; because ids come from getUniqueQingCenterFID, equal names give equal
	 * ids, so this works as a same-name check among siblings. Example: ADD_SUB under A/B (levelId3
	 * blank, levelId2 set) binds space, A, B and the new id against FCENTERID, FCENTERID1 and
	 * FCENTERID2.
	 */
	private boolean checkAddCenterGroupNameExist(QingCenterGroupVO centerVO, String newCenterGoupId, String addType) throws AbstractIntegratedException, SQLException {
		String sqlCheck = "SELECT CR.FID FROM T_ABI_CENTER_RELATION CR";
		// The space id is always the first bind value, matching CR.FSPACEID=? which leads every
		// WHERE variant built below.
		List<Object> params = new ArrayList<Object>(10);
		params.add(centerVO.getSpaceId());

		String centerId1 = centerVO.getLevelId1();
		String centerId2 = centerVO.getLevelId2();
		String centerId3 = centerVO.getLevelId3();
		String centerId4 = centerVO.getLevelId4();

		// Child mode tests from level 3 down: a VO whose deepest level is 3 compares the new id
		// with FCENTERID3, deepest level 2 with FCENTERID2, otherwise with FCENTERID1. A VO with
		// level 4 set also has level 3 set, so it takes the first branch and the new folder is
		// checked as a sibling at level 4, the deepest the table allows.
		if (StringUtils.isNotBlank(addType) && AnalysisCenterDAO.ADD_SUB.equals(addType)) { // 添加下级
			if (StringUtils.isNotBlank(centerId3)) { // 第三个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=? AND CR.FCENTERID3=?";
				params.add(centerId1);
				params.add(centerId2);
				params.add(centerId3);
				params.add(newCenterGoupId);
			} else if (StringUtils.isNotBlank(centerId2)) { // 第二个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=?";
				params.add(centerId1);
				params.add(centerId2);
				params.add(newCenterGoupId);
			} else { // 第一个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=? AND CR.FCENTERID1=?";
				params.add(centerId1);
				params.add(newCenterGoupId);
			}
		} else { // 同级添加
			// A level-4 sibling shares levels 1 to 3 with the VO, so those three are bound and the
			// new id is compared with FCENTERID3, the fourth-level column.
			if (StringUtils.isNotBlank(centerId4)) { // 第四个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=? AND CR.FCENTERID3=? ";
				params.add(centerId1);
				params.add(centerId2);
				params.add(centerId3);
				params.add(newCenterGoupId);
			} else if (StringUtils.isNotBlank(centerId3)) { // 第三个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=? ";
				params.add(centerId1);
				params.add(centerId2);
				params.add(newCenterGoupId);
			} else if (StringUtils.isNotBlank(centerId2)) { // 第二个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=? AND CR.FCENTERID1=?";
				params.add(centerId1);
				params.add(newCenterGoupId);
			} else { // 第一个分组级别
				sqlCheck += " WHERE CR.FSPACEID=? AND CR.FCENTERID=?";
				params.add(newCenterGoupId);
			}
		}

		// Any matching row counts; the handler only asks whether a first row exists, so several
		// matches still give true.
		boolean isExists = dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<Boolean>() {

			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});

		return isExists;
	}
	
	/**
	 * 初始化默认分组(我的轻分析), 分组ID固定
	 */
	public void initDefaultGroup(String userId, String spaceId) throws AbstractIntegratedException, SQLException {
		// The default center row is global, not per space: it is inserted once, named with the
		// localized "myAnalysis" label, so the stored name follows the locale of whichever user
		// triggers the first call.
		boolean existsCenter = dbExecutor.query("SELECT 1 FROM T_ABI_CENTER WHERE FID=?", new Object[] { MY_QING_ANALYSIS_ID}, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
		
		// Later calls find the row and skip the insert, which keeps the method repeatable for
		// every space.
		if (!existsCenter) {
			dbExecutor.execute("INSERT INTO T_ABI_CENTER(FID, FNAME) VALUES(?,?)", 
					new Object[] { MY_QING_ANALYSIS_ID, Messages.getMLS(userContext, "myAnalysis", "我的轻分析", Messages.ProjectName.ABI_THEME) });
		}
		
		// Looks for a relation row in this space whose FCENTERID1 is a single space, the form the
		// queries in this class compare an unused level column with, i.e. a top-level folder. Any
		// top-level folder in the space satisfies the test, not only the default one.
		String sql = "SELECT 1 FROM T_ABI_CENTER_RELATION WHERE FSPACEID=? AND FCENTERID1=' '";
		boolean exists = dbExecutor.query(sql, new Object[] { spaceId }, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
		
		if (!exists) {
			// FCREATETIME and FUPDATETIME both get this one fixed value instead of the clock;
			// loadCenterGroups orders by FCREATETIME, so the default folder is placed by this
			// value rather than by when the row was inserted.
			Date now = new Date(631123200000L);
			// Only FCENTERID is named; the deeper level columns are left out of the insert and
			// take whatever the table supplies for them.
			sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?)";
			dbExecutor.execute(sql, new Object[] {
					dbExecutor.genStringId("T_ABI_CENTER_RELATION"), userId, MY_QING_ANALYSIS_ID, now, now, spaceId, userId });
		}
	}
	
	/**
	 * 加载分组列表(包括预置用户)
	 */
	public List<QingCenterGroupVO> loadCenterGroups(String spaceId, boolean includePresetUser) 
			throws AbstractIntegratedException, SQLException {
		// The preset user's id doubles as the space id of preset folders; it is used here both to
		// filter them out and to flag them.
		String presetUserId = IntegratedHelper.getPresetUserId();
		String sql = " SELECT CR.FID AS FRELATIONID, C1.FID as FCENTERID1, C1.FNAME as FCENTERNAME1, C2.FID as FCENTERID2, C2.FNAME as FCENTERNAME2,"
				+ " C3.FID as FCENTERID3, C3.FNAME as FCENTERNAME3, C4.FID as FCENTERID4, C4.FNAME as FCENTERNAME4, CR.FSPACEID as FSPACEID"
				+ " FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID "
				+ " WHERE 1=1 ";
		
		List<Object> params = new ArrayList<Object>();
		// Filter choice: a non-empty spaceId restricts rows to that space and makes
		// includePresetUser irrelevant; without it, false excludes the preset space and true
		// returns relation rows of every space.
		if (StringUtils.isNotEmpty(spaceId)) {
			sql += " AND CR.FSPACEID = ? ";
			params.add(spaceId);
		} else if (!includePresetUser) {
			sql += " AND CR.FSPACEID != ? ";
			params.add(presetUserId);
		}
		
		// No space is needed before ORDER BY because every preceding fragment already ends with
		// one.
		sql += "ORDER BY CR.FCREATETIME ASC";

		List<QingCenterGroupVO> vos = dbExecutor.query(sql, params.toArray(),
			new ResultHandler<List<QingCenterGroupVO>>() {
				@Override
				public List<QingCenterGroupVO> handle(ResultSet rs) throws SQLException {
					QingCenterGroupVO vo = null;
					List<QingCenterGroupVO> vos = new ArrayList<QingCenterGroupVO>(10);
					// Each relation row becomes one group VO with all four level ids and names
					// from the LEFT JOINs; a level column that matches no center row comes back
					// null.
					while (rs.next()) {
						vo = new QingCenterGroupVO();
						vo.setLevelId1(rs.getString("FCENTERID1"));
						vo.setLevelName1(rs.getString("FCENTERNAME1"));
						vo.setLevelId2(rs.getString("FCENTERID2"));
						vo.setLevelName2(rs.getString("FCENTERNAME2"));
						vo.setLevelId3(rs.getString("FCENTERID3"));
						vo.setLevelName3(rs.getString("FCENTERNAME3"));
						vo.setLevelId4(rs.getString("FCENTERID4"));
						vo.setLevelName4(rs.getString("FCENTERNAME4"));
						// The deepest non-blank level below becomes the VO's id and name. Example:
						// levels A, B, blank, blank give id and name of B. isNotBlank treats null
						// and whitespace alike, so both unset forms fall through to the next
						// level.
						vo.setRelationId(rs.getString("FRELATIONID"));
						
						/* 取最深一级作为当前分组 */
						if (StringUtils.isNotBlank(rs.getString("FCENTERID4"))){ // 分组级别4
							vo.setId(rs.getString("FCENTERID4"));
							vo.setName(rs.getString("FCENTERNAME4"));
						} else if (StringUtils.isNotBlank(rs.getString("FCENTERID3"))) { // 分组级别3
							vo.setId(rs.getString("FCENTERID3"));
							vo.setName(rs.getString("FCENTERNAME3"));
						} else if (StringUtils.isNotBlank(rs.getString("FCENTERID2"))) {
							vo.setId(rs.getString("FCENTERID2")); // 分组级别2
							vo.setName(rs.getString("FCENTERNAME2"));
						} else {
							vo.setId(rs.getString("FCENTERID1")); // 分组级别1
							vo.setName(rs.getString("FCENTERNAME1"));
						}
						
						vo.setSpaceId(rs.getString("FSPACEID"));
						// getPresetUserId is dereferenced here, so it must not return null; a row
						// in the preset space is flagged preset.
						vo.setPreset(presetUserId.equals(vo.getSpaceId()));
						
						vos.add(vo);
					}
					return vos;
				}
			});

		return vos;
	}
	
	/**
	 * 获取已经发布过的分组列表
	 */
	public Set<String> getNotEmptyCenterGroupIds() throws AbstractIntegratedException, SQLException {
		// FTYPE '1' is the publish type every center query in this class uses. FPATH holds the
		// relation row FID that other queries here join to T_ABI_CENTER_RELATION.FID, so the set
		// contains relation ids of folders with at least one publish.
		String sql = "SELECT FPATH FROM T_ABI_PUBLISH P WHERE FTYPE = '1'";
		// The source-type condition comes from PublishUtil with no type, permission true and alias
		// P, and is appended directly after the FTYPE test.
		String whereClause = PublishUtil.generateSourceTypeConditionSql(null, true, "P");
		final Set<String> notEmptyCenterGroupIds = new HashSet<String>();
		// The handler fills the outer final set and returns null; the query's own return value is
		// ignored and the set is returned instead, empty when nothing is published.
		dbExecutor.query(sql + whereClause, new Object[0], new ResultHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					notEmptyCenterGroupIds.add(rs.getString("FPATH")); // 分组Id
				}
				return null;
			}
		});
		return notEmptyCenterGroupIds;
	}
	
	/**
	 * 根据上送的文件夹名称生产唯一的ID
	 * 
	 * @param groupName
	 *            新增或修改的文件夹名称
	 */
	private String getUniqueQingCenterFID(String groupName) throws AbstractIntegratedException, SQLException {
		// Names are shared across users and spaces: the first T_ABI_CENTER row with this exact
		// name is reused, and only an unknown name creates a row. A name therefore resolves to one
		// id, which lets the duplicate checks compare ids instead of names. The insert happens
		// before any duplicate check, so a new name row remains even when the caller then throws.
		String sql = "select FID FROM T_ABI_CENTER where FNAME=?";
		String sFID = dbExecutor.query(sql, new Object[] { groupName }, new ResultHandler<String>() {
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
		// Null means no row with this name; a new id is generated and stored with the name so
		// later calls with the same name get the same id.
		if (sFID == null) {
			sFID = dbExecutor.genStringId("T_ABI_CENTER");
			sql = "INSERT INTO T_ABI_CENTER(FID, FNAME) VALUES(?,?)";
			Object[] params = new Object[] { sFID, groupName };
			dbExecutor.execute(sql, params);
		}
		return sFID;
	}

	/**
	 * 保存分组信息
	 */
	public QingCenterGroupVO saveCenterGroup(QingCenterGroupVO centerVO, String addType, String userId) throws AbstractIntegratedException, ACFolderNameDuplicateException, SQLException {
		// Steps run in a fixed order: resolve the name to an id (creating the name row if new),
		// default the space, reject a same-id sibling, then insert the relation row and copy the
		// new position into centerVO. The VO passed in is changed in place and also returned.
		String newCenterGoupId = getUniqueQingCenterFID(centerVO.getName()); // 需要生成的centergroupId
		
		// An empty spaceId means the personal space, whose id is the user id; the duplicate check
		// below needs the space already set, so this must stay before it.
		if (StringUtils.isEmpty(centerVO.getSpaceId())) {
			centerVO.setSpaceId(userId);
		}

		// saveCenterName1 to saveCenterName4 catch this exception and fall back to looking up the
		// existing id by name.
		if (checkAddCenterGroupNameExist(centerVO, newCenterGoupId, addType)) {
			throw new ACFolderNameDuplicateException();
		}

		// The relation FID is generated first because it fills the first column of every INSERT
		// variant.
		String sRelationId = dbExecutor.genStringId("T_ABI_CENTER_RELATION");
		Date now = new Date();
		String sql = "";

		// Bind order shared by all variants: relation id, creator, the level ids down to and
		// including the new one, then create time, update time, space and modifier appended after
		// the branch.
		List<Object> params = new ArrayList<Object>(10);
		params.add(sRelationId);
		params.add(userId);

		String centerId1 = centerVO.getLevelId1();
		String centerId2 = centerVO.getLevelId2();
		String centerId3 = centerVO.getLevelId3();
		String centerId4 = centerVO.getLevelId4();

		// Example: ADD_SUB on a VO at A/B (levelId3 blank) takes the middle branch, binds A, B and
		// the new id, sets parentId to B and levelId3 to the new id, and fills FCENTERID,
		// FCENTERID1 and FCENTERID2. Level fields of the VO that were blank stay blank.
		if (StringUtils.isNotBlank(addType) && AnalysisCenterDAO.ADD_SUB.equals(addType)) { // 添加下级
			if (StringUtils.isNotBlank(centerId3)) { // 第三个分组级别
				params.add(centerId1);
				params.add(centerId2);
				params.add(centerId3);
				params.add(newCenterGoupId);

				centerVO.setParentId(centerId3);
				centerVO.setLevelId4(newCenterGoupId);
				centerVO.setLevelName4(centerVO.getName());

				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCENTERID1,FCENTERID2,FCENTERID3,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?,?,?,?)";
			} else if (StringUtils.isNotBlank(centerId2)) { // 第二个分组级别
				params.add(centerId1);
				params.add(centerId2);
				params.add(newCenterGoupId);

				centerVO.setParentId(centerId2);
				centerVO.setLevelId3(newCenterGoupId);
				centerVO.setLevelName3(centerVO.getName());

				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCENTERID1,FCENTERID2,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?,?,?)";
			} else { // 第一个分组级别
				params.add(centerId1);
				params.add(newCenterGoupId);

				centerVO.setParentId(centerId1);
				centerVO.setLevelId2(newCenterGoupId);
				centerVO.setLevelName2(centerVO.getName());

				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCENTERID1,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?,?)";
			}
		} else { // 同级添加
			// A level-4 sibling keeps level 3 as parent and overwrites levelId4 with the new id,
			// so the returned VO describes the new folder rather than the one it was added next
			// to.
			if (StringUtils.isNotBlank(centerId4)) { // 当前是第四级，添加为第四级
				params.add(centerId1);
				params.add(centerId2);
				params.add(centerId3);
				params.add(newCenterGoupId);

				centerVO.setParentId(centerId3);
				centerVO.setLevelId4(newCenterGoupId);
				centerVO.setLevelName4(centerVO.getName());

				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCENTERID1,FCENTERID2,FCENTERID3,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?,?,?,?)";
			} else if (StringUtils.isNotBlank(centerId3)) { // 当前是第三级，添加为第三级
				params.add(centerId1);
				params.add(centerId2);
				params.add(newCenterGoupId);

				centerVO.setParentId(centerId2);
				centerVO.setLevelId3(newCenterGoupId);
				centerVO.setLevelName3(centerVO.getName());

				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCENTERID1,FCENTERID2,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?,?,?)";
			} else if (StringUtils.isNotBlank(centerId2)) { // 当前是第二级，添加为第二级
				params.add(centerId1);
				params.add(newCenterGoupId);
				
				centerVO.setParentId(centerId1);
				centerVO.setLevelId2(newCenterGoupId);
				centerVO.setLevelName2(centerVO.getName());
				
				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCENTERID1,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?,?)";
			} else { // 当前是第一级，添加为第一级
				params.add(newCenterGoupId);
				
				centerVO.setLevelId1(newCenterGoupId);
				centerVO.setLevelName1(centerVO.getName());

				sql = "INSERT INTO T_ABI_CENTER_RELATION(FID, FCREATORID,FCENTERID,FCREATETIME,FUPDATETIME,FSPACEID,FMODIFIERID) VALUES(?,?,?,?,?,?,?)";
			}
		}

		// These four values fill FCREATETIME, FUPDATETIME, FSPACEID and FMODIFIERID, which end
		// every INSERT variant; the same user id is both creator and modifier.
		params.add(now);
		params.add(now);
		params.add(centerVO.getSpaceId());
		params.add(userId);
		dbExecutor.execute(sql, params.toArray());

		// The returned id is the center id tied to the name, while relationId is the new row's FID
		// that publishes reference through FPATH.
		centerVO.setRelationId(sRelationId);
		centerVO.setId(newCenterGoupId);

		return centerVO;
	}

	/**
	 * 删除分组信息
	 */
	public void deleteCenterGroup(List<String> fidList, String spaceId) throws AbstractIntegratedException, SQLException {
		// A null or empty list is a no-op, which also avoids building an IN clause with no
		// placeholders.
		if (CollectionUtils.isEmpty(fidList)) {
			return;
		}
		// The space id binds first, then the FIDs, matching "FSPACEID = ? AND FID IN (...)", so
		// only rows inside that space are removed even if an FID belongs to another space.
		List<String> params = new ArrayList<String>(fidList.size()+1);
		params.add(spaceId);
		params.addAll(fidList);
		
		// Only relation rows are deleted; name rows in T_ABI_CENTER and any publish whose FPATH
		// names a deleted row are not touched here.
		String sql = SqlUtil.appendInCondition(
				"DELETE T_ABI_CENTER_RELATION WHERE FSPACEID = ? AND FID IN ", fidList.size());

		dbExecutor.execute(sql, params.toArray());
	}

	/**
	 * 分组重命名
	 */
	public Map<String, Object> updateCenterGroup(QingCenterGroupVO centerVO, Integer iLevel) throws ACFolderNameDuplicateException, AbstractIntegratedException, SQLException {
		// A rename does not edit T_ABI_CENTER: the new name resolves to its own id, created if
		// new, and relation rows are repointed to it. Other folders that share the old name keep
		// the old id.
		String sFID = getUniqueQingCenterFID(centerVO.getName());

		//判断文件夹名称是否重复
		if (checkUpdateCenterGroupNameExist(centerVO, sFID, iLevel)) {
			// Raised when a sibling in the same space already uses the id of the new name.
			throw new ACFolderNameDuplicateException();
		}

		// The map has two entries: "updateGroups", the affected relation rows as they were before
		// the update, and "newCenterID", the id the renamed level uses from now on.
		Map<String, Object> resultMap = new HashMap<String, Object>();

		// Update bind order: new id, timestamp, the old ids from level 1 down to the renamed
		// level, then the space id, which is appended only after the snapshot query runs.
		List<Object> updateParams = new ArrayList<Object>();
		updateParams.add(sFID);
		updateParams.add(new Date());
		updateParams.add(centerVO.getLevelId1());

		String updateSql = "";
		String querySql = "SELECT CR.FID, CR.FSPACEID, C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2,"
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4"
				+ " FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON  C1.FID=CR.FCENTERID"
				+ " LEFT JOIN T_ABI_CENTER C2 ON  C2.FID=CR.FCENTERID1"
				+ " LEFT JOIN T_ABI_CENTER C3 ON  C3.FID=CR.FCENTERID2"
				+ " LEFT JOIN T_ABI_CENTER C4 ON  C4.FID=CR.FCENTERID3"
				+ " WHERE CR.FSPACEID = ?";

		// The query binds the space first, then the same old level ids, so it selects exactly the
		// rows the UPDATE will change, including every deeper folder below the renamed one.
		List<Object> queryParams = new ArrayList<Object>();
		queryParams.add(centerVO.getSpaceId());
		queryParams.add(centerVO.getLevelId1());

		// Example: iLevel 2 renaming A/B to C binds (id of C, now, A, B, space) and sets
		// FCENTERID1 on every row with FCENTERID=A and FCENTERID1=B, so A/B, A/B/x and A/B/x/y all
		// move under A/C in one statement.
		if (iLevel == 4) { // 第四个分组级别
			updateSql = "UPDATE T_ABI_CENTER_RELATION SET FCENTERID3=?, FUPDATETIME=?"
					+ " WHERE FCENTERID=? AND FCENTERID1=? AND FCENTERID2=? AND FCENTERID3=? AND FSPACEID=? ";
			
			updateParams.add(centerVO.getLevelId2());
			updateParams.add(centerVO.getLevelId3());
			updateParams.add(centerVO.getLevelId4());
			
			querySql +=  " AND  CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=? AND CR.FCENTERID3=?";
			queryParams.add(centerVO.getLevelId2());
			queryParams.add(centerVO.getLevelId3());
			queryParams.add(centerVO.getLevelId4());
		} else if (iLevel == 3) { // 第三个分组级别
			updateSql = "UPDATE T_ABI_CENTER_RELATION SET FCENTERID2=?, FUPDATETIME=?"
					+ " WHERE  FCENTERID=? AND FCENTERID1=? AND FCENTERID2=? AND FSPACEID=?";
			
			updateParams.add(centerVO.getLevelId2());
			updateParams.add(centerVO.getLevelId3());
			
			querySql +=  " AND  CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=?";
			queryParams.add(centerVO.getLevelId2());
			queryParams.add(centerVO.getLevelId3());
		} else if (iLevel == 2) { // 第二个分组级别
			updateSql = "UPDATE T_ABI_CENTER_RELATION SET FCENTERID1=?, FUPDATETIME=? WHERE FCENTERID=? AND FCENTERID1=? AND FSPACEID=?";
			updateParams.add(centerVO.getLevelId2());
			
			querySql +=  " AND CR.FCENTERID=? AND CR.FCENTERID1=?";
			queryParams.add(centerVO.getLevelId2());
		} else { // 第一个分组级别
			updateSql = "UPDATE T_ABI_CENTER_RELATION SET FCENTERID=?, FUPDATETIME=? WHERE FCENTERID=? AND FSPACEID=?";
			querySql +=  " AND CR.FCENTERID=?";
		}

		// 查询更新前受影响的分组
		List<QingCenterGroupVO> updateGroups = dbExecutor.query(querySql, queryParams.toArray(), 
			new ResultHandler<List<QingCenterGroupVO>>() {
			@Override
			public List<QingCenterGroupVO> handle(ResultSet rs) throws SQLException {
				List<QingCenterGroupVO> groups = new ArrayList<QingCenterGroupVO>(10);
				QingCenterGroupVO centerGroupVO = null;
				while (rs.next()) {
					centerGroupVO = new QingCenterGroupVO();
					centerGroupVO.setRelationId(rs.getString("FID"));
					centerGroupVO.setLevelId1(rs.getString("FCENTERID1"));
					centerGroupVO.setLevelId2(rs.getString("FCENTERID2"));
					centerGroupVO.setLevelId3(rs.getString("FCENTERID3"));
					centerGroupVO.setLevelId4(rs.getString("FCENTERID4"));
					centerGroupVO.setLevelName1(rs.getString("FCENTERNAME1"));
					centerGroupVO.setLevelName2(rs.getString("FCENTERNAME2"));
					centerGroupVO.setLevelName3(rs.getString("FCENTERNAME3"));
					centerGroupVO.setLevelName4(rs.getString("FCENTERNAME4"));
					centerGroupVO.setSpaceId(rs.getString("FSPACEID"));
					groups.add(centerGroupVO);
				}
				return groups;
			}
		});
		
		// The snapshot is read before the UPDATE on purpose: afterwards the old level ids no
		// longer match and the same query would find nothing.
		resultMap.put("updateGroups", updateGroups);

		// The space id goes last because FSPACEID=? is the final placeholder in every UPDATE
		// variant.
		updateParams.add(centerVO.getSpaceId());
		dbExecutor.execute(updateSql, updateParams.toArray());
		resultMap.put("newCenterID", sFID);

		return resultMap;
	}

	/**
	 * Same-id sibling test for a rename: fixes the space and the ancestors above iLevel and
	 * compares that level's column with the new id. The folder being renamed is not excluded, so
	 * renaming to its current name finds the folder itself and reports a duplicate.
	 */
	private Boolean checkUpdateCenterGroupNameExist(QingCenterGroupVO centerVO, String newCenterGroupId, Integer iLevel) throws AbstractIntegratedException, SQLException {
		String sqlCheck = "SELECT FID FROM T_ABI_CENTER_RELATION WHERE FSPACEID=? ";
		List<Object> params = new ArrayList<Object>();
		params.add(centerVO.getSpaceId());

		String centerId1 = centerVO.getLevelId1();
		String centerId2 = centerVO.getLevelId2();
		String centerId3 = centerVO.getLevelId3();

		// Example: iLevel 4 binds space, levels 1 to 3 and the new id against FCENTERID through
		// FCENTERID3; iLevel 1 binds only space and the new id.
		if (iLevel == 4) { // 第四个分组级别
			sqlCheck += "AND  FCENTERID=? AND FCENTERID1=? AND FCENTERID2=? AND FCENTERID3=? ";
			params.add(centerId1);
			params.add(centerId2);
			params.add(centerId3);
			params.add(newCenterGroupId);
		} else if (iLevel == 3) { // 第三个分组级别
			sqlCheck += "AND  FCENTERID=? AND FCENTERID1=? AND FCENTERID2=?";
			params.add(centerId1);
			params.add(centerId2);
			params.add(newCenterGroupId);
		} else if (iLevel == 2) { // 第二个分组级别
			sqlCheck += "AND  FCENTERID=? AND FCENTERID1=?";
			params.add(centerId1);
			params.add(newCenterGroupId);
		} else{ // 第一个分组级别
			sqlCheck += "AND FCENTERID=?";
			params.add(newCenterGroupId);
		}

		boolean isExists = dbExecutor.query(sqlCheck, params.toArray(), new ResultHandler<Boolean>() {

			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});

		return isExists;
	}
	
	/**
	 * 加载“我发布”下面的分组列表信息
	 */
	public List<QingCenterGroupVO> loadPublishedInfos(Set<String> roleIds) 
			throws SQLException, AbstractIntegratedException {
		// Collects publishes visible to the current user through a UNION: rows granted to the user
		// (PERM.FTYPE '0'), to one of the roles ('1') or through a permission label ('4'); rows
		// the user owns; and, for the admin role, rows owned by the preset user.
		String userId = userContext.getUserId();

		// 拼接sql中的in list
		String sqlInQuestion = "null";
		// With no roles the list stays the literal null, so "FVIEWERID IN (null)" matches nothing
		// while the SQL stays valid; otherwise there is one placeholder per role, e.g. three roles
		// give "?,?,?".
		if (roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			for (int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		String publishIdStr = "";
		// Label grants: publish ids reachable through the user's and roles' permission labels,
		// with no type or source filter. When there are none, the OR clause is left out entirely,
		// since an empty IN list is not valid SQL.
		List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, null, null);
		if (CollectionUtils.isNotEmpty(publishIds)) {
			publishIdStr = SqlUtil.appendInCondition(
					" OR (PERM.FTYPE='4' AND PERM.FPUBLISHID IN ", publishIds.size()) + ") ";
		}
		// Every branch inner-joins the relation table on P.FPATH, so a publish whose FPATH names
		// no relation row is not returned; DISTINCT drops rows repeated when one publish has
		// several matching PERM rows.
		String sql = "SELECT DISTINCT FID, FNAME, FTAGID, FSOURCE, FCREATETIME, DIRCREATETIME, PARENTID, FCREATORID, " // 发布时间
				+ "FCENTERID1, FCENTERNAME1, FCENTERID2, FCENTERNAME2, FCENTERID3, FCENTERNAME3, FCENTERID4, FCENTERNAME4 " // 分多级时的文件夹
				+ " FROM ( "
				+ "SELECT P.FID, P.FNAME ,P.FTAGID,P.FSOURCE, P.FCREATETIME, CR.FCREATETIME AS DIRCREATETIME, P.FPATH AS PARENTID, P.FCREATORID,"
				+ " C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, "
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4"
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " INNER JOIN T_ABI_PUBLISH P ON PERM.FPUBLISHID=P.FID "
				+ " INNER JOIN T_ABI_CENTER_RELATION CR ON P.FPATH=CR.FID "
				+ " LEFT JOIN T_ABI_CENTER C1 ON C1.FID=CR.FCENTERID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON C2.FID=CR.FCENTERID1 "
				+ " LEFT JOIN T_ABI_CENTER C3 ON C3.FID=CR.FCENTERID2 "
				+ " LEFT JOIN T_ABI_CENTER C4 ON C4.FID=CR.FCENTERID3 "
				+ " WHERE P.FTYPE='1' AND ((PERM.FVIEWERID =? AND PERM.FTYPE='0') OR (PERM.FVIEWERID IN (" + sqlInQuestion + ") AND PERM.FTYPE='1')"
				+ publishIdStr + ") "
				+ " UNION "
				+ " SELECT P.FID, P.FNAME, P.FTAGID, P.FSOURCE, P.FCREATETIME AS FCREATETIME, CR.FCREATETIME AS DIRCREATETIME,"
				+ " P.FPATH AS PARENTID, P.FCREATORID, C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, "
				+ " C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, "
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, "
				+ " C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4 "
				+ " FROM T_ABI_PUBLISH P"
				+ " INNER JOIN T_ABI_CENTER_RELATION CR ON P.FPATH=CR.FID"
				+ " LEFT JOIN T_ABI_CENTER C1 ON C1.FID=CR.FCENTERID"
				+ " LEFT JOIN T_ABI_CENTER C2 ON C2.FID=CR.FCENTERID1"
				+ " LEFT JOIN T_ABI_CENTER C3 ON C3.FID=CR.FCENTERID2"
				+ " LEFT JOIN T_ABI_CENTER C4 ON C4.FID=CR.FCENTERID3"
				+ " WHERE  P.FTYPE='1' AND P.FOWNERID=? ";

		// Bind values must follow the placeholders as they appear: viewer id, role ids, label
		// publish ids, owner id, then the preset id when the admin branch is appended.
		ArrayList<Object> queryValue = new ArrayList<Object>();
		queryValue.add(userId); // 观察者ID
		if (CollectionUtils.isNotEmpty(roleIds)) {
			// The set's iteration order fills the role placeholders; since they form one IN list,
			// any order gives the same result.
			queryValue.addAll(roleIds);
		}
		if (CollectionUtils.isNotEmpty(publishIds)) {
			queryValue.addAll(publishIds);
		}
		queryValue.add(userId); // 所有者ID

		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		if (isCurrentUserInQingAdminRole) {
			sql += " UNION "
					+ " SELECT P.FID, P.FNAME, P.FTAGID, P.FSOURCE, P.FCREATETIME, CR.FCREATETIME AS DIRCREATETIME,"
					+ " P.FPATH AS PARENTID, P.FCREATORID, C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, "
					+ " C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, "
					+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, "
					+ " C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4"
					+ " FROM T_ABI_PUBLISH P "
					+ " INNER JOIN T_ABI_CENTER_RELATION CR ON P.FPATH=CR.FID "
					+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
					+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
					+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
					+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID "
					+ " WHERE P.FOWNERID = ?";
			queryValue.add(IntegratedHelper.getPresetUserId());
		}

		// Rows come back ordered by folder creation time, then publish creation time, both
		// ascending.
		sql += " ) T WHERE T.FID IS NOT NULL ORDER BY T.DIRCREATETIME ASC, T.FCREATETIME ASC";
		return dbExecutor.query(sql, queryValue.toArray(),
				new ResultHandler<List<QingCenterGroupVO>>() {
					@Override
					public List<QingCenterGroupVO> handle(ResultSet rs) throws SQLException {
						// Each row becomes a flat run of VOs: one per ancestor level, then the
						// deepest group carrying a one-item children list with the publish.
						// Ancestors are emitted again for every publish row, so the list holds
						// repeats; orderPath gives each VO its slash-joined id path, e.g. A/B/C,
						// which identifies its place in the tree.
						QingCenterMenuVO centerVO = null;
						QingCenterGroupVO groupVO = null;
						List<QingCenterGroupVO> vos = new ArrayList<QingCenterGroupVO>();
						while (rs.next()) {
						    String publishId = rs.getString("FID");
							String centerId1 = rs.getString("FCENTERID1");
							String centerId2 = rs.getString("FCENTERID2");
							String centerId3 = rs.getString("FCENTERID3");
							String centerId4 = rs.getString("FCENTERID4");
							String centerName1 = rs.getString("FCENTERNAME1");
							String centerName2 = rs.getString("FCENTERNAME2");
							String centerName3 = rs.getString("FCENTERNAME3");
							String centerName4 = rs.getString("FCENTERNAME4");
										
							centerVO = new QingCenterMenuVO();
							centerVO.setId(publishId);
							centerVO.setName(rs.getString("FNAME"));
							centerVO.setTagId(rs.getString("FTAGID"));
							centerVO.setSource(rs.getString("FSOURCE"));
							centerVO.setParentId(rs.getString("PARENTID"));
							// getPresetUserId must not be null; a publish created by the preset
							// user is flagged preset.
							centerVO.setPreset(IntegratedHelper.getPresetUserId().equals(
									rs.getString("FCREATORID")));
							centerVO.setOrderPath(publishId); // 数据需要按此路径排列
							centerVO.setPublishTime(rs.getTimestamp("FCREATETIME").getTime());
							centerVO.setUserId(rs.getString("FCREATORID"));
							List<AbstractQingCenterVO> childrens = new ArrayList<AbstractQingCenterVO>();
							childrens.add(centerVO);

							groupVO = new QingCenterGroupVO();
							groupVO.setLevelId1(centerId1);
							groupVO.setLevelName1(centerName1);
							groupVO.setLevelId2(centerId2);
							groupVO.setLevelName2(centerName2);
							groupVO.setLevelId3(centerId3);
							groupVO.setLevelName3(centerName3);
							groupVO.setLevelId4(centerId4);
							groupVO.setLevelName4(centerName4);
							// relationId takes PARENTID, the publish's FPATH, which is the
							// relation FID of the deepest folder.
							groupVO.setRelationId(rs.getString("PARENTID"));
							
							// Example: a row with levels A, B, C and a blank fourth adds A (path
							// A), B (path A/B, parent A), then group C (path A/B/C, parent B)
							// holding the publish. A level-4 row adds three ancestors first, a
							// level-1 row none.
							if (StringUtils.isNotBlank(centerId4)) { // 第四个分组级别
								groupVO.setId(centerId4);
								groupVO.setName(centerName4);
								groupVO.setChildren(childrens);
								groupVO.setParentId(centerId3); 
								groupVO.setOrderPath(centerId1 + "/" + centerId2 + "/" + centerId3 + "/" + centerId4);
								
								QingCenterGroupVO groupParent1 = new QingCenterGroupVO();
								groupParent1.setLevelId1(centerId1);
								groupParent1.setLevelName1(centerName1);
								groupParent1.setId(centerId1);
								groupParent1.setName(centerName1);
								groupParent1.setOrderPath(centerId1); // 数据需要按此路径排列
								vos.add(groupParent1);
								
								QingCenterGroupVO groupParent2 = new QingCenterGroupVO();
								groupParent2.setLevelId1(centerId1);
								groupParent2.setLevelName1(centerName1);
								groupParent2.setLevelId2(centerId2);
								groupParent2.setLevelName2(centerName2);
								groupParent2.setId(centerId2); 
								groupParent2.setName(centerName2);
								groupParent2.setParentId(centerId1);
								groupParent2.setOrderPath(centerId1 + "/" + centerId2); // 数据需要按此路径排列
								vos.add(groupParent2);
								
								QingCenterGroupVO groupParent3 = new QingCenterGroupVO();
								groupParent3.setLevelId1(centerId1);
								groupParent3.setLevelName1(centerName1);
								groupParent3.setLevelId2(centerId2);
								groupParent3.setLevelName2(centerName2);
								groupParent3.setLevelId3(centerId3);
								groupParent3.setLevelName3(centerName3);
								groupParent3.setId(centerId3); 
								groupParent3.setName(centerName3);
								groupParent3.setParentId(centerId2);
								groupParent3.setOrderPath(centerId1 + "/" + centerId2 + "/" + centerId3); // 数据需要按此路径排列
								vos.add(groupParent3);
							} else if (StringUtils.isNotBlank(centerId3)) { // 第三个分组级别
								groupVO.setId(centerId3);
								groupVO.setName(centerName3);
								groupVO.setChildren(childrens);
								groupVO.setParentId(centerId2);
								groupVO.setOrderPath(centerId1 + "/" + centerId2 + "/" + centerId3); // 数据需要按此路径排列

								QingCenterGroupVO groupParent1 = new QingCenterGroupVO();
								groupParent1.setLevelId1(centerId1);
								groupParent1.setLevelName1(centerName1);
								groupParent1.setId(centerId1);
								groupParent1.setName(centerName1);
								groupParent1.setOrderPath(centerId1); // 数据需要按此路径排列
								vos.add(groupParent1);

								QingCenterGroupVO groupParent2 = new QingCenterGroupVO();
								groupParent2.setLevelId1(centerId1);
								groupParent2.setLevelName1(centerName1);
								groupParent2.setLevelId2(centerId2);
								groupParent2.setLevelName2(centerName2);
								groupParent2.setId(centerId2); 
								groupParent2.setName(centerName2);
								groupParent2.setParentId(centerId1);
								groupParent2.setOrderPath(centerId1 + "/" + centerId2); // 数据需要按此路径排列
								vos.add(groupParent2);
							} else if (StringUtils.isNotBlank(centerId2)) { // 第二个分组级别
								groupVO.setId(centerId2);
								groupVO.setName(centerName2);
								groupVO.setChildren(childrens);
								groupVO.setParentId(centerId1);
								groupVO.setOrderPath(centerId1 + "/" + centerId2); // 数据需要按此路径排列
								
								QingCenterGroupVO groupParent = new QingCenterGroupVO();
								groupParent.setLevelId1(centerId1);
								groupParent.setLevelName1(centerName1);
								groupParent.setId(centerId1);
								groupParent.setName(centerName1);
								groupParent.setOrderPath(centerId1); // 数据需要按此路径排列
								vos.add(groupParent);
							} else { // 第一个分组级别
								groupVO.setId(centerId1);
								groupVO.setName(centerName1);
								groupVO.setChildren(childrens);
								groupVO.setOrderPath(centerId1); // 数据需要按此路径排列
							}

							vos.add(groupVO);
						}

						return vos;
					}
				});
	}
	
	/**
	 * 根据角色或者用户加载通过权限标签可访问的发布ID列表
	 */
	@SuppressWarnings("unchecked")
    public List<String> loadPublishIdFromPermLabel(String userId, Set<String> userRoleIds, 
    		Integer publishToType, PublishSourceEnum sourceType) throws AbstractIntegratedException, SQLException {
		// Stops early when the user holds no labels; the shared immutable empty list is returned,
		// so callers must not add to it.
		List<String> permLabelIds = loadAvailablePermLabelId(userId, userRoleIds);
		// permLabelId为空时注意代码中的“IN ()”逻辑, 查询sql不带"?"
		if (CollectionUtils.isEmpty(permLabelIds)) {
			return Collections.EMPTY_LIST;
		}
		// T2 is the schema row whose FBIZTAG is the publish id; the LEFT JOIN keeps publishes
		// without one, and its FSOURCE feeds the scene-type CASE below.
		String sql = "SELECT DISTINCT T1.FID FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_SASCHEMA T2 ON T1.FID = T2.FBIZTAG ";
		List<String> params = new ArrayList<String>(10);
		// hasWhere decides whether each optional filter starts with WHERE or AND; filters appear
		// in a fixed order: source, type, then the label EXISTS.
		boolean hasWhere = false;
		if (sourceType != null) {
			sql += "WHERE T1.FSOURCE = ? ";
			params.add(sourceType.name());
			hasWhere = true;
		}
		if (publishToType != null) {
			// The type is bound as its decimal string, e.g. 1 becomes "1", matching how FTYPE is
			// compared with strings elsewhere in this class.
			sql += (hasWhere?"AND ":"WHERE ") + "T1.FTYPE = ? ";
			params.add(publishToType.toString());
			hasWhere = true;
		}
		// A publish is kept only if it has a label grant (T3.FTYPE '4') whose label is one of the
		// user's and whose operate row is for the publish's scene type.
		sql += (hasWhere?"AND ":"WHERE ") + "EXISTS (SELECT 1 " +
				"FROM T_ABI_PERMPUBLISH T3 LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T4 " +
				"ON T3.FVIEWERID = T4.FPERMLABELID " +
				"WHERE T3.FTYPE = '4' AND T3.FPUBLISHID = T1.FID " +
				"AND T4.FPERMLABELID IN ";
		sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
		params.addAll(permLabelIds);
		// Scene type mapping: dashboard gives 'Dashboard', extreport 'Report'; other sources use
		// the schema FSOURCE, '1' giving 'Square' and '0' giving 'Longer'. The two closing
		// parentheses end the CASE and the EXISTS subquery.
		sql += " AND T4.FSCENETYPE = (CASE WHEN T1.FSOURCE = 'dashboard' THEN 'Dashboard' " +
				"WHEN T1.FSOURCE = 'extreport' THEN 'Report' " +
				"WHEN T2.FSOURCE = '1' THEN 'Square'" +
				"WHEN T2.FSOURCE = '0' THEN 'Longer' " +
				"ELSE '' END))";
		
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
	 * 根据角色或者用户加载对应的可拥有的权限标签的ID列表
	 */
    public List<String> loadAvailablePermLabelId(String userId, Set<String> userRoleIds) 
    		throws AbstractIntegratedException, SQLException {
		// A label applies when it targets the user (FTARGETTYPE 0) or any of the roles
		// (FTARGETTYPE 1), joined with OR. Without a user id and without roles no WHERE is added,
		// and every label id in the table is returned.
		String sql = "SELECT DISTINCT FPERMLABELID FROM T_ABI_PUBLISH_PERM_TARGET ";
		List<String> params = new ArrayList<String>(10);
		boolean hasWhere = false;
		if (StringUtils.isNotEmpty(userId)) {
			sql += "WHERE (FTARGETTYPE = 0 AND FTARGETID = ?) ";
			params.add(userId);
			hasWhere = true;
		}
		if (CollectionUtils.isNotEmpty(userRoleIds)) {
			sql += (hasWhere?"OR ":"WHERE ") + "(FTARGETTYPE = 1 AND FTARGETID IN ";
			// The trailing ") " closes the parenthesis opened before FTARGETTYPE = 1.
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

	/**
	 * 加载“我发布”下面的文件夹
	 */
	public List<AbstractQingCenterVO> loadPublishedInfosForDsb(Set<String> roleIds, String sType)
			throws SQLException, AbstractIntegratedException {
		// Same visibility UNION as loadPublishedInfos, narrowed to the sources from
		// getSourceCondition, ordered newest publish first and mapped by handleResult.
		String userId = userContext.getUserId();

		// 拼接sql中的in list
		String sqlInQuestion = "null";
		if (roleIds != null && roleIds.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?"); // 拼接sql中in的list
			for (int i = 1; i < roleIds.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		
		String publishIdStr = "";
		List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, null, null);
		if (CollectionUtils.isNotEmpty(publishIds)) {
			publishIdStr = SqlUtil.appendInCondition(
					" OR (PERM.FTYPE='4' AND PERM.FPUBLISHID IN ", publishIds.size()) + ") ";
		}
		// Each source filter is written as IN( '...' ) around getSourceCondition, which supplies
		// the inner quotes and commas, so the text becomes IN(
		// 'subject','bill','control','report').
		String sql = "SELECT DISTINCT FID, FNAME, FTAGID, FSOURCE, FCREATETIME, FCREATORID, FSCHEMAID, FPATH, " 
				+ "FCENTERID1, FCENTERNAME1, FCENTERID2, FCENTERNAME2, FCENTERID3, FCENTERNAME3, FCENTERID4, FCENTERNAME4 " // 分多级时的文件夹
				+ " FROM ( "
				+ "SELECT P.FID, P.FNAME ,P.FTAGID,P.FSOURCE, P.FCREATETIME, P.FCREATORID, P.FSCHEMAID, P.FPATH ,"
				+ " C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, "
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4"
				+ " FROM T_ABI_PERMPUBLISH PERM "
				+ " INNER JOIN T_ABI_PUBLISH P ON PERM.FPUBLISHID=P.FID "
				+ " INNER JOIN T_ABI_CENTER_RELATION CR ON P.FPATH=CR.FID "
				+ " LEFT JOIN T_ABI_CENTER C1 ON C1.FID=CR.FCENTERID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON C2.FID=CR.FCENTERID1 "
				+ " LEFT JOIN T_ABI_CENTER C3 ON C3.FID=CR.FCENTERID2 "
				+ " LEFT JOIN T_ABI_CENTER C4 ON C4.FID=CR.FCENTERID3 "
				+ " WHERE P.FTYPE='1' AND ((PERM.FVIEWERID =? AND PERM.FTYPE='0') OR (PERM.FVIEWERID IN (" + sqlInQuestion + ") AND PERM.FTYPE='1')"
				+ publishIdStr + ") "
				+ " AND (P.FSOURCE IN( '" + getSourceCondition() + "')) "
				+ " UNION "
				+ " SELECT P.FID, P.FNAME, P.FTAGID, P.FSOURCE, P.FCREATETIME, P.FCREATORID, P.FSCHEMAID, P.FPATH ,"
				+ " C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, "
				+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4"
				+ " FROM T_ABI_PUBLISH P"
				+ " INNER JOIN T_ABI_CENTER_RELATION CR ON P.FPATH=CR.FID"
				+ " LEFT JOIN T_ABI_CENTER C1 ON C1.FID=CR.FCENTERID"
				+ " LEFT JOIN T_ABI_CENTER C2 ON C2.FID=CR.FCENTERID1"
				+ " LEFT JOIN T_ABI_CENTER C3 ON C3.FID=CR.FCENTERID2"
				+ " LEFT JOIN T_ABI_CENTER C4 ON C4.FID=CR.FCENTERID3"
				+ " WHERE  P.FTYPE='1' AND P.FOWNERID=? "
				+ " AND (P.FSOURCE IN( '" + getSourceCondition() + "'))"; 

		ArrayList<Object> queryValue = new ArrayList<Object>();
		// Bind order matches loadPublishedInfos: viewer, roles, label publish ids, owner, then the
		// preset id if the admin branch is added.
		queryValue.add(userId); // 观察者ID
		if (CollectionUtils.isNotEmpty(roleIds)) {
			queryValue.addAll(roleIds);
		}
		if (CollectionUtils.isNotEmpty(publishIds)) {
			queryValue.addAll(publishIds);
		}
		queryValue.add(userId); // 所有者ID
		
		// The admin branch differs from loadPublishedInfos: it selects by CR.FCREATORID equal to
		// the preset user instead of P.FOWNERID, and excludes only dashboard publishes instead of
		// applying the source list.
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		if (isCurrentUserInQingAdminRole) {
			sql += " UNION "
					+ " SELECT P.FID, P.FNAME ,P.FTAGID,P.FSOURCE, P.FCREATETIME, P.FCREATORID, P.FSCHEMAID, P.FPATH ,"
					+ " C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1, C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2, "
					+ " C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3, C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4"
					+ " FROM T_ABI_PUBLISH P "
					+ "INNER JOIN T_ABI_CENTER_RELATION CR ON P.FPATH=CR.FID "
					+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
					+ " LEFT JOIN T_ABI_CENTER c2 ON cr.FCENTERID1 = c2.FID "
					+ " LEFT JOIN T_ABI_CENTER c3 ON cr.FCENTERID2 = c3.FID "
					+ " LEFT JOIN T_ABI_CENTER c4 ON cr.FCENTERID3 = c4.FID "
					+ " WHERE CR.FCREATORID = ? "
					+ " AND (P.FSOURCE != '" + PublishSourceEnum.dashboard.name() + "')";
			
			queryValue.add(IntegratedHelper.getPresetUserId());
		}
		
		// Newest publish first here, unlike the folder-ordered loadPublishedInfos.
		sql += " ) T WHERE T.FID IS NOT NULL ORDER BY T.FCREATETIME DESC";

		return dbExecutor.query(sql, queryValue.toArray(),
				new ResultHandler<List<AbstractQingCenterVO>>() {
					@Override
					public List<AbstractQingCenterVO> handle(ResultSet rs) throws SQLException {
						return handleResult(rs);
					}
				});
	}

	/**
	 * 获取数据资源管理器-分析中心发布的数据的类型
	 */
	private String getSourceCondition() {
		// Returns the four source names joined by "','" without the outer quotes, which the
		// caller's SQL supplies: subject','bill','control','report.
		return PublishSourceEnum.subject.name() + "','" + 
			   PublishSourceEnum.bill.name() + "','" + 
			   PublishSourceEnum.control.name() + "','" +
			   PublishSourceEnum.report.name();
	}

	/**
	 * Same flattening as loadPublishedInfos's handler, with two differences: every emitted VO also
	 * gets the preset flag from the row's creator, and the menu VO keeps the schema id. Rows are
	 * read in query order and ancestors repeat per row.
	 */
	private List<AbstractQingCenterVO> handleResult(ResultSet rs) throws SQLException {
		QingCenterMenuVO centerMenuvo = null;
		QingCenterGroupVO centerGroupvo = null;
		List<AbstractQingCenterVO> arrCenterGroup = new ArrayList<AbstractQingCenterVO>(10);
		while (rs.next()) {
			centerMenuvo = new QingCenterMenuVO();
			// 初始化菜单对象
			centerMenuvo.setId(rs.getString("FID"));
			centerMenuvo.setName(rs.getString("FNAME"));
			centerMenuvo.setTagId(rs.getString("FTAGID"));
			centerMenuvo.setSource(rs.getString("FSOURCE"));
			centerMenuvo.setSchemaId(rs.getString("FSCHEMAID"));
			centerMenuvo.setUserId(rs.getString("FCREATORID"));
			centerMenuvo.setParentId(rs.getString("FPATH"));
			centerMenuvo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
			centerMenuvo.setPublishTime(rs.getTimestamp("FCREATETIME").getTime());
			
			String publishId = rs.getString("FID");
			String centerId1 = rs.getString("FCENTERID1");
			String centerId2 = rs.getString("FCENTERID2");
			String centerId3 = rs.getString("FCENTERID3");
			String centerId4 = rs.getString("FCENTERID4");
			String centerName1 = rs.getString("FCENTERNAME1");
			String centerName2 = rs.getString("FCENTERNAME2");
			String centerName3 = rs.getString("FCENTERNAME3");
			String centerName4 = rs.getString("FCENTERNAME4");
			centerMenuvo.setOrderPath(publishId); // 数据需要按此路径排列
			
			List<AbstractQingCenterVO> childrens = new ArrayList<AbstractQingCenterVO>();
			childrens.add(centerMenuvo);
			centerGroupvo = new QingCenterGroupVO();
			centerGroupvo.setLevelId1(centerId1);
			centerGroupvo.setLevelName1(centerName1);
			centerGroupvo.setLevelId2(centerId2);
			centerGroupvo.setLevelName2(centerName2);
			centerGroupvo.setLevelId3(centerId3);
			centerGroupvo.setLevelName3(centerName3);
			centerGroupvo.setLevelId4(centerId4);
			centerGroupvo.setLevelName4(centerName4);
			// 这里用组ID保存的值其实是relationID
			centerGroupvo.setRelationId(rs.getString("FPATH"));
			centerGroupvo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
		
			// Example: levels A, B, blank, blank take the level-2 branch, adding ancestor A (path
			// A) and then group B (path A/B, parent A) holding the publish.
			if (StringUtils.isNotBlank(centerId4)) { // 第四个分组级别
				centerGroupvo.setId(centerId4);
				centerGroupvo.setName(centerName4);
				centerGroupvo.setChildren(childrens);
				centerGroupvo.setParentId(centerId3);
				centerGroupvo.setOrderPath(centerId1 + "/" + centerId2 + "/" + centerId3 + "/" + centerId4);
				
				QingCenterGroupVO groupParent1 = new QingCenterGroupVO();
				groupParent1.setLevelId1(centerId1);
				groupParent1.setLevelName1(centerName1);
				groupParent1.setId(centerId1);
				groupParent1.setName(centerName1);
				groupParent1.setOrderPath(centerId1); // 数据需要按此路径排列
				groupParent1.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
				arrCenterGroup.add(groupParent1);
				
				QingCenterGroupVO groupParent2 = new QingCenterGroupVO();
				groupParent2.setLevelId1(centerId1);
				groupParent2.setLevelName1(centerName1);
				groupParent2.setLevelId2(centerId2);
				groupParent2.setLevelName2(centerName2);
				groupParent2.setId(centerId2); 
				groupParent2.setName(centerName2);
				groupParent2.setParentId(centerId1);
				groupParent2.setOrderPath(centerId1 + "/" + centerId2); // 数据需要按此路径排列
				groupParent2.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
				arrCenterGroup.add(groupParent2);
				
				QingCenterGroupVO groupParent3 = new QingCenterGroupVO();
				groupParent3.setLevelId1(centerId1);
				groupParent3.setLevelName1(centerName1);
				groupParent3.setLevelId2(centerId2);
				groupParent3.setLevelName2(centerName2);
				groupParent3.setLevelId3(centerId3);
				groupParent3.setLevelName3(centerName3);
				groupParent3.setId(centerId3); 
				groupParent3.setName(centerName3);
				groupParent3.setParentId(centerId2);
				groupParent3.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
				groupParent3.setOrderPath(centerId1 + "/" + centerId2 + "/" + centerId3); // 数据需要按此路径排列
				arrCenterGroup.add(groupParent3);			
			} else if (StringUtils.isNotBlank(centerId3)) { // 第三个分组级别
				centerGroupvo.setId(centerId3);
				centerGroupvo.setName(centerName3);
				centerGroupvo.setChildren(childrens);
				centerGroupvo.setParentId(centerId2);
				centerGroupvo.setOrderPath(centerId1 + "/" + centerId2 + "/" + centerId3); // 数据需要按此路径排列
				
				QingCenterGroupVO groupParent1 = new QingCenterGroupVO();
				groupParent1.setLevelId1(centerId1);
				groupParent1.setLevelName1(centerName1);
				groupParent1.setId(centerId1);
				groupParent1.setName(centerName1);
				groupParent1.setOrderPath(centerId1); // 数据需要按此路径排列
				groupParent1.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
				arrCenterGroup.add(groupParent1);
				
				QingCenterGroupVO groupParent2 = new QingCenterGroupVO();
				groupParent2.setLevelId1(centerId1);
				groupParent2.setLevelName1(centerName1);
				groupParent2.setLevelId2(centerId2);
				groupParent2.setLevelName2(centerName2);
				groupParent2.setId(centerId2); 
				groupParent2.setName(centerName2);
				groupParent2.setParentId(centerId1);
				groupParent2.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
				groupParent2.setOrderPath(centerId1 + "/" + centerId2); // 数据需要按此路径排列
				arrCenterGroup.add(groupParent2);			
			} else if (StringUtils.isNotBlank(centerId2)) { // 第二个分组级别
				centerGroupvo.setId(centerId2);
				centerGroupvo.setName(centerName2);
				centerGroupvo.setChildren(childrens);
				centerGroupvo.setParentId(centerId1);
				centerGroupvo.setOrderPath(centerId1 + "/" + centerId2); // 数据需要按此路径排列
				
				QingCenterGroupVO groupParent = new QingCenterGroupVO();
				groupParent.setLevelId1(centerId1);
				groupParent.setLevelName1(centerName1);
				groupParent.setId(centerId1);
				groupParent.setName(centerName1);
				groupParent.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FCREATORID")));
				groupParent.setOrderPath(centerId1); // 数据需要按此路径排列
				arrCenterGroup.add(groupParent);
			} else { // 第一个分组级别
				centerGroupvo.setId(centerId1);
				centerGroupvo.setName(centerName1);
				centerGroupvo.setChildren(childrens);
				centerGroupvo.setOrderPath(centerId1); // 数据需要按此路径排列
			}
			
			arrCenterGroup.add(centerGroupvo);
		}
		return arrCenterGroup;
	}
	
	/**
	 * 获取某一个分组下的发布
	 */
	public List<PublishVO> loadPublishInfos(
			String pathId) throws SQLException, AbstractIntegratedException {
		// Only publishes owned by the current user, with FTYPE "1", in the given relation folder,
		// oldest first.
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append(" SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH,")
				 .append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, EXTRPT.FNAME AS EXTRPTNAME")
				 .append(" FROM T_ABI_PUBLISH P")
				 .append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
				 .append(" LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID")
				 .append(" WHERE P.FTYPE=? AND P.FOWNERID=? AND P.FPATH=?")
				 .append(" ORDER BY P.FCREATETIME"); // 按发布时间的先后排序
		
		// Bind order follows the WHERE clause: type "1", owner, folder.
		Object[] params = new Object[] {"1", userContext.getUserId(), pathId};
		List<PublishVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<PublishVO>>() {

			@Override
			public List<PublishVO> handle(ResultSet rs) throws SQLException {
				List<PublishVO> listVO = new ArrayList<PublishVO>(10);
				PublishVO vo = null;
				while (rs.next()) {
					String fid = rs.getString("fid");
					// Only a row whose FID equals the last kept VO is skipped, so the check
					// catches repeats that arrive back to back, such as those the theme and report
					// joins can produce.
					if (vo != null && fid.equals(vo.getId())) { // 去除重复数据
						continue;
					}
					vo = new PublishVO();
					vo.setId(fid);
					vo.setPublishTargetType(rs.getInt("FTYPE"));
					vo.setName(rs.getString("FNAME"));
					vo.setPath(rs.getString("FPATH"));
					vo.setSchemaId(rs.getString("FSCHEMAID"));
					vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					vo.setCarryData(rs.getBoolean("FCARRYDATA"));
					vo.setPublishSourceType(rs.getString("FSOURCE"));

					String publishSourceType = rs.getString("FSOURCE");
					// Source name rule: dashboard and subject take the joined theme name; bill and
					// report ask IntegratedHelper for the form display name by tag id, its runtime
					// exception wrapped as SQLException to fit the handler's signature; any other
					// source shows the raw tag id.
					if (PublishSourceEnum.dashboard.name().equals(publishSourceType) || 
							PublishSourceEnum.subject.name().equals(publishSourceType)) {
						vo.setPublishSourceName(rs.getString("THEMENAME"));
					} else if (PublishSourceEnum.bill.name().equals(publishSourceType) || 
							PublishSourceEnum.report.name().equals(publishSourceType)) {
						try {
							vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e);
						}
					} else {
						vo.setPublishSourceName(rs.getString("FTAGID"));
					}
					vo.setTagId(rs.getString("FTAGID"));
					listVO.add(vo);
				}
				return listVO;
			}
		});

		return listVO;
	}

	/**
	 * 根据主题显示名称返回分组id
	 */
	public String getCatalogId(String userId, String catalogName) throws AbstractIntegratedException, SQLException {
		// Matches the name at any of the four levels of relation rows the user created; the first
		// matching center id is returned, or null when none matches. Since a name resolves to one
		// id, the level it is found at does not change the result.
		String sql = "SELECT C.FID FROM T_ABI_CENTER C, T_ABI_CENTER_RELATION R "
				+ " WHERE ((C.FID = R.FCENTERID) OR (C.FID = R.FCENTERID1) OR (C.FID = R.FCENTERID2) OR (C.FID = R.FCENTERID3) ) "
				+ " AND R.FCREATORID = ? AND C.FNAME = ?";

		return dbExecutor.query(sql, new Object[] { userId, catalogName }, new ResultHandler<String>() {
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
	}
	
	/**
	 * 获取centerGroupFid对应的组织结构名称
	 */
	public List<String> getGroupNameByCenterGroupFid(final String fid) throws AbstractIntegratedException, SQLException {
		// Two steps: read the level ids of one relation row owned by the current user, then look
		// up the names of those ids.
		final String userId = this.userContext.getUserId();
		
		String selectCenterIdSQL = "SELECT FCENTERID, FCENTERID1, FCENTERID2, FCENTERID3 FROM T_ABI_CENTER_RELATION WHERE FID = ? AND FCREATORID = ?";
		List<String> centerIds = dbExecutor.query(selectCenterIdSQL,
				new Object[] { fid, userId }, new ResultHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						List<String> results = new ArrayList<String>(4);
						// Only the first row is read; null level columns are skipped, so a level-2
						// folder yields two ids.
						if (rs.next()) {
							String result = null;
							if ((result = rs.getString("FCENTERID")) != null) {
								results.add(result);
							}
							if ((result = rs.getString("FCENTERID1")) != null) {
								results.add(result);
							}
							if ((result = rs.getString("FCENTERID2")) != null) {
								results.add(result);
							}
							if ((result = rs.getString("FCENTERID3")) != null) {
								results.add(result);
							}
						}
						return results;
					}
				});
		
		// No relation row with this FID and creator yields an empty list without running the
		// second query.
		if (centerIds.isEmpty()) {
			return new ArrayList<String>(0);
		}
		// 每个分组ID单独绑定一个参数
		String selectNameSQL = SqlUtil.appendInCondition("SELECT FNAME FROM T_ABI_CENTER WHERE FID IN ", centerIds.size());
		// The name query has no ORDER BY and its IN list collapses repeated ids, so the names are
		// not guaranteed to come back in level order or once per level.
		return dbExecutor.query(selectNameSQL, centerIds.toArray(), new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> results = new ArrayList<String>(4);
				while (rs.next()) {
					String result = null;
					if ((result = rs.getString("FNAME")) != null) {
						results.add(result);
					}
				}
				return results;
			}
			
		});
	}
	
	/**
	 * 根据分组id查询分组名称
	 */
	public QingCenterGroupVO getQingCerterCatalog(String fId) throws SQLException, AbstractIntegratedException {
		// Returns null when no center row has this id.
		String sql = "SELECT FID, FNAME FROM T_ABI_CENTER WHERE FID = ?";
		
		return dbExecutor.query(sql, new Object[]{fId}, new ResultHandler<QingCenterGroupVO>() {

			@Override
			public QingCenterGroupVO handle(ResultSet rs) throws SQLException {
				QingCenterGroupVO qingCenterGroupVO = null;
				if (rs.next()) {
					qingCenterGroupVO = new QingCenterGroupVO();
					qingCenterGroupVO.setId(rs.getString("FID"));
					qingCenterGroupVO.setName(rs.getString("FNAME"));
				}
				return qingCenterGroupVO;
			}
			
		});
	}
	
	/**
	 * 根据分组信息返回发布ID(主要用于判断主题是否已经存在)
	 */
	public String loadPublishId(String centerName1, String centerName2, String centerName3, String centerName4, String publishName, String userId, int type, String publishSource) throws AbstractIntegratedException, SQLException {
		if (StringUtils.isBlank(centerName1)) {// 一级分组名为空时认为发布不存在
			return null;
		}
		// PUB.FSOURCE != ? excludes publishes of the given source. When no relation row matches
		// the names, FPATH is bound to null, which never compares equal, so the result is null.
		String sql = "SELECT PUB.FID FROM T_ABI_PUBLISH PUB WHERE PUB.FNAME = ? AND PUB.FOWNERID=? AND PUB.FTYPE=? AND PUB.FPATH= ? AND PUB.FSOURCE != ?";
		
		String fpath = findPublishPathByNames(centerName1,centerName2,centerName3,centerName4,userId);
		
		List<Object> params = new ArrayList<Object>();
		params.add(publishName);
		params.add(userId);
		// The type is bound as its decimal string, e.g. 1 becomes "1".
		params.add(String.valueOf(type));
		params.add(fpath);
		params.add(publishSource);

		return dbExecutor.query(sql, params.toArray(), new ResultHandler<String>() {
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});

	}

	/**
	 * Resolves a chain of folder names to the relation FID in spaceId. Names become center ids
	 * through findGroupIdByName; the deepest given name decides how many levels are fixed, and the
	 * next column must be a single space so a deeper folder with the same prefix does not match.
	 * Example: names A, B, null, null bind space, id of A and id of B and require FCENTERID2=' '.
	 */
	public String findPublishPathByNames(String centerName1, String centerName2, String centerName3, String centerName4, String spaceId) throws AbstractIntegratedException, SQLException {
		if (StringUtils.isBlank(centerName1)) {
			return null;
		}
		String sql = "SELECT FID FROM  T_ABI_CENTER_RELATION CR WHERE FSPACEID=? ";
		List<Object> params = new ArrayList<Object>();
		params.add(spaceId);
		List<String> groupNames = new ArrayList<String>();
		
		if (StringUtils.isNotBlank(centerName4)) {
			groupNames.add(centerName1);
			groupNames.add(centerName2);
			groupNames.add(centerName3);
			groupNames.add(centerName4);
			
			// A name absent from T_ABI_CENTER has no entry in the map, so null is bound for it and
			// no relation row matches.
			Map<String, String> groupMap = findGroupIdByName(groupNames);
			if (groupMap != null) {
				String centerId1 = groupMap.get(centerName1);
				String centerId2 = groupMap.get(centerName2);
				String centerId3 = groupMap.get(centerName3);
				String centerId4 = groupMap.get(centerName4);
				
				params.add(centerId1);
				params.add(centerId2);
				params.add(centerId3);
				params.add(centerId4);
				
				// Level 4 is the deepest column, so no single-space test follows it.
				sql +=  " AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=? AND CR.FCENTERID3=?";
			}
		} else if (StringUtils.isNotBlank(centerName3)) {
			groupNames.add(centerName1);
			groupNames.add(centerName2);
			groupNames.add(centerName3);
			
			Map<String, String> groupMap = findGroupIdByName(groupNames);
			if (groupMap != null) {
				String centerId1 = groupMap.get(centerName1);
				String centerId2 = groupMap.get(centerName2);
				String centerId3 = groupMap.get(centerName3);
				
				params.add(centerId1);
				params.add(centerId2);
				params.add(centerId3);
				
				sql +=  " AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=? AND CR.FCENTERID3=' '";
			}
		} else if (StringUtils.isNotBlank(centerName2)) {
			groupNames.add(centerName1);
			groupNames.add(centerName2);
			
			Map<String, String> groupMap = findGroupIdByName(groupNames);
			if (groupMap != null) {
				String centerId1 = groupMap.get(centerName1);
				String centerId2 = groupMap.get(centerName2);
				
				params.add(centerId1);
				params.add(centerId2);
				
				sql +=  " AND CR.FCENTERID=? AND CR.FCENTERID1=? AND CR.FCENTERID2=' '";
			}
		} else {
			groupNames.add(centerName1);
			
			Map<String, String> groupMap = findGroupIdByName(groupNames);
			if (groupMap != null) {
				String centerId1 = groupMap.get(centerName1);
				params.add(centerId1);
				
				sql +=  " AND CR.FCENTERID=? AND CR.FCENTERID1=' '";
			}
		}
		

		// Returns the first matching relation FID, or null.
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<String>() {
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		});
	}
	
	/**
	 * 通过名字找分组的id
	 */
	private Map<String, String> findGroupIdByName(List<String> groupNames)
			throws AbstractIntegratedException, SQLException {
		// Returns null for a null or empty list; callers in this class always pass at least one
		// name.
		if (groupNames == null || groupNames.size() == 0) {
			return null;
		}
		
		// 拼接sql中的in list
		String sqlInName = "null";
		if (groupNames != null && groupNames.size() > 0) {
			StringBuilder sqlInNameBuilder = new StringBuilder();
			// One placeholder per name: three names give "?,?,?".
			sqlInNameBuilder.append("?");
			for (int i = 1; i < groupNames.size(); i++) {
				sqlInNameBuilder.append(",?");
			}
			sqlInName = sqlInNameBuilder.toString();
		}
		
		String sql = "SELECT FID, FNAME FROM T_ABI_CENTER WHERE FNAME IN (" + sqlInName + ")";
		
		return dbExecutor.query(sql, groupNames.toArray(),
				new ResultHandler<Map<String, String>>() {
					@Override
					public Map<String, String> handle(ResultSet rs) throws SQLException {
						// Keyed by name; if several center rows share a name, the last one read
						// wins.
						Map<String, String> groupMap = new HashMap<String, String>(4);
						while (rs.next()) {
							groupMap.put(rs.getString("FNAME"), rs.getString("FID"));
						}
						return groupMap;
					}
				});
	}

	/**
	 * 加载预置分组列表
	 */
	public List<QingCenterGroupVO> loadCenterPresetGroups(boolean forceLoadAll) 
			throws AbstractIntegratedException, SQLException {
		// 加载全部
		String sql = " SELECT DISTINCT CR.FID AS FRELATIONID, C1.FID as FCENTERID1, C1.FNAME as FCENTERNAME1, "
				+ " C2.FID as FCENTERID2, C2.FNAME as FCENTERNAME2, C3.FID as FCENTERID3, C3.FNAME as FCENTERNAME3,"
				+ " C4.FID as FCENTERID4, C4.FNAME as FCENTERNAME4, CR.FCREATETIME"
				+ " FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID "
				+ " LEFT JOIN T_ABI_PUBLISH P ON CR.FID = P.FPATH "
				+ "WHERE CR.FSPACEID = ? "
				+ "ORDER BY CR.FCREATETIME ASC ";
		
		// The preset user's id is the only bind value; it is the FSPACEID of preset folders.
		ArrayList<Object> queryValue = new ArrayList<Object>();
		String presetUserId = IntegratedHelper.getPresetUserId();
		queryValue.add(presetUserId);

		// The LEFT JOIN to T_ABI_PUBLISH yields one row per publish in a folder, and since no
		// publish column is selected, DISTINCT folds those back to one row per relation.
		return dbExecutor.query(sql, queryValue.toArray(),
				new ResultHandler<List<QingCenterGroupVO>>() {
					@Override
					public List<QingCenterGroupVO> handle(ResultSet rs) throws SQLException {
						QingCenterGroupVO vo = null;
						List<QingCenterGroupVO> vos = new ArrayList<QingCenterGroupVO>(10);
						while (rs.next()) {
							vo = new QingCenterGroupVO();
							vo.setLevelId1(rs.getString("FCENTERID1"));
							vo.setLevelName1(rs.getString("FCENTERNAME1"));
							vo.setLevelId2(rs.getString("FCENTERID2"));
							vo.setLevelName2(rs.getString("FCENTERNAME2"));
							vo.setLevelId3(rs.getString("FCENTERID3"));
							vo.setLevelName3(rs.getString("FCENTERNAME3"));
							vo.setLevelId4(rs.getString("FCENTERID4"));
							vo.setLevelName4(rs.getString("FCENTERNAME4"));
							// Every row is flagged preset and given the preset space id without
							// reading FSPACEID, because the WHERE clause already fixes it.
							vo.setPreset(true);
							vo.setRelationId(rs.getString("FRELATIONID"));
							
							/* 取最深一级作为当前分组 */
							if (StringUtils.isNotBlank(rs.getString("FCENTERID4"))){ // 分组级别4
								vo.setId(rs.getString("FCENTERID4"));
								vo.setName(rs.getString("FCENTERNAME4"));
							} else if (StringUtils.isNotBlank(rs.getString("FCENTERID3"))) { // 分组级别3
								vo.setId(rs.getString("FCENTERID3"));
								vo.setName(rs.getString("FCENTERNAME3"));
							} else if (StringUtils.isNotBlank(rs.getString("FCENTERID2"))) {
								vo.setId(rs.getString("FCENTERID2")); // 分组级别2
								vo.setName(rs.getString("FCENTERNAME2"));
							} else {
								vo.setId(rs.getString("FCENTERID1")); // 分组级别1
								vo.setName(rs.getString("FCENTERNAME1"));
							}
							vo.setSpaceId(presetUserId);
							
							vos.add(vo);
						}
						return vos;
					}
				});
	}

	/**
	 * 分析中心 > 获取现有的那个分组下面的所有预置的发布
	 */
	public List<PublishVO> loadPresetPublishInfos(
			String pathId) throws AbstractIntegratedException, SQLException {
		// Same mapping as loadPublishInfos, but the owner is the preset user and every VO is
		// flagged preset.
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, QC.FNAME AS PATHTEXT, ")
				.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, EXTRPT.FNAME AS EXTRPTNAME")
				.append(" FROM T_ABI_PUBLISH P")
				.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
				.append(" LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID")
				.append(" LEFT JOIN T_ABI_CENTER QC ON QC.FID = P.FPATH")
				.append(" WHERE P.FTYPE=? AND P.FOWNERID=? AND P.FPATH=?")
				.append(" ORDER BY P.FCREATETIME"); // 按发布时间的先后排序

		// Type "1", preset owner and folder, in WHERE-clause order.
		Object[] params = new Object[] { "1", IntegratedHelper.getPresetUserId(), pathId };
		List<PublishVO> listVO = dbExecutor.query(sqlSelect.toString(), params, 
			new ResultHandler<List<PublishVO>>() {
				@Override
				public List<PublishVO> handle(ResultSet rs) throws SQLException {
					List<PublishVO> listVO = new ArrayList<PublishVO>();
					
					PublishVO vo = null;
					while (rs.next()) {
						String fid = rs.getString("FID");
						if (vo != null && fid.equals(vo.getId())) { // 去除重复数据
							continue;
						}
						vo = new PublishVO();
						vo.setId(fid);
						vo.setPublishTargetType(rs.getInt("FTYPE"));
						vo.setName(rs.getString("FNAME"));
						vo.setPath(rs.getString("FPATH"));
						vo.setSchemaId(rs.getString("FSCHEMAID"));
						vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
						vo.setCarryData(rs.getBoolean("FCARRYDATA"));

						vo.setPublishSourceType(rs.getString("FSOURCE"));
						String publishSourceType = rs.getString("FSOURCE");
						if (PublishSourceEnum.dashboard.name().equals(publishSourceType) || 
								PublishSourceEnum.subject.name().equals(publishSourceType)) {
							vo.setPublishSourceName(rs.getString("THEMENAME"));
						} else if (PublishSourceEnum.bill.name().equals(publishSourceType) || 
								PublishSourceEnum.report.name().equals(publishSourceType)) {
							try {
								vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							} catch (IntegratedRuntimeException e) {
								throw new SQLException(e);
							}
						} else {
							vo.setPublishSourceName(rs.getString("FTAGID"));
						}

						vo.setTagId(rs.getString("FTAGID"));
						vo.setPreset(true);
						listVO.add(vo);
					}
					return listVO;
				}
			});

		return listVO;
	}	
	
	/**
	 * 根据发布的路径返回分组全路径名称
	 */
	public String findPublishNameByPath(String publishPath) throws AbstractIntegratedException, SQLException {
		// Returns an empty string for a blank path; otherwise joins names from level 1 down to the
		// deepest non-blank level with "/". Example: names A, B, C, blank give "A/B/C".
		String pathFullName = "";
		if(StringUtils.isNotBlank(publishPath)){
			// loadCenterGroupByPublishPath returns a VO even when no row matches, so an unknown
			// path reaches the branches below with every name null and the result stays empty.
			QingCenterGroupVO centerGroup = loadCenterGroupByPublishPath(publishPath);
			if(null==centerGroup){
				return pathFullName;
			}
			
			//从最深一级开始判断
			if(StringUtils.isNotBlank(centerGroup.getLevelName4())){
				pathFullName = centerGroup.getLevelName1()+"/"+centerGroup.getLevelName2()+"/"+centerGroup.getLevelName3()+"/"+centerGroup.getLevelName4();
			}else if(StringUtils.isNotBlank(centerGroup.getLevelName3())){
				pathFullName = centerGroup.getLevelName1()+"/"+centerGroup.getLevelName2()+"/"+centerGroup.getLevelName3();
			}else if(StringUtils.isNotBlank(centerGroup.getLevelName2())){
				pathFullName = centerGroup.getLevelName1()+"/"+centerGroup.getLevelName2();
			}else if(StringUtils.isNotBlank(centerGroup.getLevelName1())){
				pathFullName = centerGroup.getLevelName1();
			}
		}
		
		return pathFullName;
	}
	
	/**
	 * 根据发布的fpath找到这个发布的所有父级分组
	 */
	public QingCenterGroupVO loadCenterGroupByPublishPath(String path) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT CR.FID AS FRELATIONID, C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1 , "
				+ "C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2,C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3 , C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4 "
				+ "FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID"
				+ " WHERE CR.FID = ? ";

		return dbExecutor.query(sql, new Object[] { path }, new ResultHandler<QingCenterGroupVO>() {
			public QingCenterGroupVO handle(ResultSet rs) throws SQLException {
				// The VO is created before reading, so no match gives an empty VO rather than
				// null; if several rows came back, the last one's values would stay.
				QingCenterGroupVO vo = new QingCenterGroupVO();
				while (rs.next()) {
					vo.setRelationId(rs.getString("FRELATIONID"));
					vo.setLevelId1(rs.getString("FCENTERID1"));
					vo.setLevelName1(rs.getString("FCENTERNAME1"));
					vo.setLevelId2(rs.getString("FCENTERID2"));
					vo.setLevelName2(rs.getString("FCENTERNAME2"));
					vo.setLevelId3(rs.getString("FCENTERID3"));
					vo.setLevelName3(rs.getString("FCENTERNAME3"));
					vo.setLevelId4(rs.getString("FCENTERID4"));
					vo.setLevelName4(rs.getString("FCENTERNAME4"));

					/* 取最深一级作为当前分组 */
					if (StringUtils.isNotBlank(rs.getString("FCENTERID4"))){ // 分组级别4
						vo.setId(rs.getString("FCENTERID4"));
						vo.setName(rs.getString("FCENTERNAME4"));
					} else if (StringUtils.isNotBlank(rs.getString("FCENTERID3"))) { // 分组级别3
						vo.setId(rs.getString("FCENTERID3"));
						vo.setName(rs.getString("FCENTERNAME3"));
					} else if (StringUtils.isNotBlank(rs.getString("FCENTERID2"))) { // 分组级别2
						vo.setId(rs.getString("FCENTERID2"));
						vo.setName(rs.getString("FCENTERNAME2"));
					} else {
						vo.setId(rs.getString("FCENTERID1")); // 分组级别1
						vo.setName(rs.getString("FCENTERNAME1"));
					}
				}
				return vo;
			}
		});
	}
	
	/**
	 * 根据多个发布的fpath找到对应所有父级分组
	 */
	public Map<String, Object> loadCenterGroupByPublishPaths(Set<String> pathList) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT CR.FID AS FRELATIONID, C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1 , "
				+ "C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2,C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3 , C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4 "
				+ "FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID"
				+ " WHERE CR.FID IN ";
		
		// Null or empty input returns null, not an empty map; the check comes before
		// appendInCondition so no empty IN list is built.
		if (pathList == null || pathList.size() == 0) {
			return null;
		}

		sql = SqlUtil.appendInCondition(sql, pathList.size());
		return dbExecutor.query(sql, pathList.toArray(), new ResultHandler<Map<String, Object>>() {
			public Map<String, Object> handle(ResultSet rs) throws SQLException {
				Map<String, Object> pathIdToGroupVOMap = new HashMap<String, Object>(8);
				
				while (rs.next()) {
					QingCenterGroupVO vo = new QingCenterGroupVO();
					vo.setRelationId(rs.getString("FRELATIONID"));
					vo.setLevelId1(rs.getString("FCENTERID1"));
					vo.setLevelName1(rs.getString("FCENTERNAME1"));
					vo.setLevelId2(rs.getString("FCENTERID2"));
					vo.setLevelName2(rs.getString("FCENTERNAME2"));
					vo.setLevelId3(rs.getString("FCENTERID3"));
					vo.setLevelName3(rs.getString("FCENTERNAME3"));
					vo.setLevelId4(rs.getString("FCENTERID4"));
					vo.setLevelName4(rs.getString("FCENTERNAME4"));

					/* 取最深一级作为当前分组 */
					if (StringUtils.isNotBlank(rs.getString("FCENTERID4"))){ // 分组级别4
						vo.setId(rs.getString("FCENTERID4"));
						vo.setName(rs.getString("FCENTERNAME4"));
					} else if (StringUtils.isNotBlank(rs.getString("FCENTERID3"))) { // 分组级别3
						vo.setId(rs.getString("FCENTERID3"));
						vo.setName(rs.getString("FCENTERNAME3"));
					} else if (StringUtils.isNotBlank(rs.getString("FCENTERID2"))) { // 分组级别2
						vo.setId(rs.getString("FCENTERID2"));
						vo.setName(rs.getString("FCENTERNAME2"));
					} else {
						vo.setId(rs.getString("FCENTERID1")); // 分组级别1
						vo.setName(rs.getString("FCENTERNAME1"));
					}
					// Keyed by relation FID, i.e. the publish FPATH passed in, so a caller can
					// look up each publish's folder by its path.
					pathIdToGroupVOMap.put(rs.getString("FRELATIONID"), vo);
				}
				return pathIdToGroupVOMap;
			}
		});
	}
	
	/**
	 * 根据多个分组路径FID找到对应的完整路径名
	 * 
	 * @return {Map<FPATH, fullPath>}
	 */
	public Map<String, String> loadCenterGroupByPathBatch(Set<String> pathSet) throws AbstractIntegratedException, SQLException {
		// pathSet must not be empty: the loop writes "?," once per path and deleteCharAt drops the
		// trailing comma. Example: two paths give "IN (?,?)".
		final StringBuilder paramBuilder = new StringBuilder();
		String sql = "SELECT CR.FID AS FRELATIONID, C1.FID AS FCENTERID1, C1.FNAME AS FCENTERNAME1 , "
				+ "C2.FID AS FCENTERID2, C2.FNAME AS FCENTERNAME2,C3.FID AS FCENTERID3, C3.FNAME AS FCENTERNAME3 , C4.FID AS FCENTERID4, C4.FNAME AS FCENTERNAME4 "
				+ "FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID"
				+ " WHERE CR.FID IN (";
		paramBuilder.append(sql);
		for (int i = 0; i < pathSet.size(); i++) {
			paramBuilder.append("?,");
		}
		paramBuilder.deleteCharAt(paramBuilder.length() - 1);
		paramBuilder.append(")");

		return dbExecutor.query(paramBuilder.toString(), pathSet.toArray(), new ResultHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> res = new HashMap<String,String>(16);
				while (rs.next()) {
					StringBuilder currentPath = new StringBuilder();
					// Each value starts with the localized center label and " : ", then the
					// non-blank level names joined by "/", e.g. label : A/B.
					currentPath.append(Messages.getMLS(
									userContext,
									"qingAnalysisCenter", 
									"数据工作台阅览夹", 
									Messages.ProjectName.ABI_THEME)
								);
					currentPath.append(" : ");
					
					String fcentername1 = rs.getString("FCENTERNAME1");
					String fcentername2 = rs.getString("FCENTERNAME2");
					String fcentername3 = rs.getString("FCENTERNAME3");
					String fcentername4 = rs.getString("FCENTERNAME4");
					if(StringUtils.isNotBlank(fcentername1)){
						currentPath.append(fcentername1);
					}
					if(StringUtils.isNotBlank(fcentername2)){
						currentPath.append("/").append(fcentername2);
					}
					if(StringUtils.isNotBlank(fcentername3)){
						currentPath.append("/").append(fcentername3);
					}
					if(StringUtils.isNotBlank(fcentername4)){
						currentPath.append("/").append(fcentername4);
					}
					res.put(rs.getString("FRELATIONID"), currentPath.toString());
				}
				return res;
			}
		});
	}
	
	/**
	 * 加载主页上某主题列表对应的发布详情(发布的每一个主题对应的详情信息)
	 */
	public PublishVO loadPublishInfo(String userId, String fid) throws AbstractIntegratedException, SQLException {
		String sql = " SELECT FNAME, FID, FTAGID, FTYPE, FPATH, FSOURCE, FCARRYDATA, FCREATETIME, "
				+ "FUPDATETIME, FTIME, FSPACEID FROM T_ABI_PUBLISH "
				+ " WHERE FID=?";
		
		ArrayList<Object> queryValue = new ArrayList<Object>();
		queryValue.add(fid);

		// The handler sets the id from the fid argument and reads at most one row; it returns null
		// when no publish has that id.
		PublishVO vo = dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<PublishVO>() {
			@Override
			public PublishVO handle(ResultSet rs) throws SQLException {
				PublishVO vo = null;
				if (rs.next()) {
					vo = new PublishVO();
					vo.setId(fid);
					vo.setPublishTargetType(rs.getInt("FTYPE"));
					vo.setName(rs.getString("FNAME"));
					vo.setTagId(rs.getString("FTAGID"));
					vo.setCarryData(rs.getBoolean("FCARRYDATA"));
					// Times are kept both as epoch milliseconds and as strings formatted by
					// IntegratedHelper.formatDateTime.
					vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
					vo.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime());
					vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					vo.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
					
					String publishSourceType = rs.getString("FSOURCE");
					vo.setPublishSourceType(publishSourceType);
					vo.setPath(rs.getString("FPATH"));
					vo.setSpaceId(rs.getString("FSPACEID"));
					vo.setPreset(IntegratedHelper.getPresetUserId().equals(vo.getSpaceId()));
				}
				return vo;
			}
		});
		
		// Without a publish there is no path to resolve, so null is returned before the folder
		// lookup.
		if (vo == null) {
			return null;
		}
		
		QingCenterGroupVO qingCenterGroupVO = loadCenterGroupByPublishPath(vo.getPath());
		if (qingCenterGroupVO == null) {
			return vo; // 此处为了容错
		}

		String pathText = null;
		// pathText starts from the level-1 name and appends "/name" for each deeper non-blank
		// level, e.g. A and B give "A/B".
		if (StringUtils.isNotBlank(qingCenterGroupVO.getLevelName1())) {
			pathText = qingCenterGroupVO.getLevelName1();
		}
		if (StringUtils.isNotBlank(qingCenterGroupVO.getLevelName2())) {
			pathText += "/" + qingCenterGroupVO.getLevelName2();
		}
		if (StringUtils.isNotBlank(qingCenterGroupVO.getLevelName3())) {
			pathText += "/" + qingCenterGroupVO.getLevelName3();
		}
		if (StringUtils.isNotBlank(qingCenterGroupVO.getLevelName4())) {
			pathText += "/" + qingCenterGroupVO.getLevelName4();
		}
		vo.setPathText(pathText);
		return vo;
	}
	
	/**
	 * 清除发布目录顺序
	 */
	public void deleteCenterGroupPublishOrder() throws AbstractIntegratedException, SQLException {
		// Removes every order row of the current user; saveCenterGroupPublishOrder only appends,
		// so calling this first keeps one row per folder.
		String userid = userContext.getUserId();
		String sql = "DELETE T_ABI_CENTER_PUBLISH_ORDER WHERE FCREATORID=?";
		dbExecutor.execute(sql, new Object[] { userid });
	}

	/**
	 * 保存发布目录顺序
	 */
	public void saveCenterGroupPublishOrder(List<String> arrCenterGroupId) 
			throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_CENTER_PUBLISH_ORDER(FID,FCREATORID,FPATH,FPATHINDEX) VALUES(?,?,?,?)";
		String userid = userContext.getUserId();

		// Indexes count down from the list size: for [a, b, c] the rows get 3, 2 and 1, so the
		// first folder has the highest FPATHINDEX.
		int index = arrCenterGroupId.size();

		for (String centerGroup : arrCenterGroupId) {
			// Each folder gets a fresh FID and its own insert; an empty list inserts nothing.
			String sFID = dbExecutor.genStringId("T_ABI_CENTER_PUBLISH_ORDER");
			Object[] params = new Object[] { sFID, userid, centerGroup, index };
			index--;
			dbExecutor.execute(sql, params);
		}
	}	

	/**
	 * 加载预览排序信息
	 */
	public Map<String, Integer> loadCenterGroupPublishOrder() throws AbstractIntegratedException, SQLException {
		String userid = userContext.getUserId();

		String sql = "SELECT CO.FPATH, CO.FPATHINDEX "
				+ "FROM T_ABI_CENTER_PUBLISH_ORDER CO "
				+ "WHERE CO.FCREATORID = ? ";

		return dbExecutor.query(sql, new Object[] { userid }, 
			new ResultHandler<Map<String, Integer>>() {
			@Override
			public Map<String, Integer> handle(ResultSet rs) throws SQLException {
				Map<String, Integer> map = new HashMap<String, Integer>(16);
				while (rs.next()) {
					// Keyed by FPATH; if a path was saved twice, the last row read wins.
					map.put(rs.getString("FPATH"), rs.getInt("FPATHINDEX"));
				}
				return map;
			}
		});
	}
	
	/**
	 * “数据工作台”左侧树清理空目录
	 */
	public void deleteEmptyCenterGroupByUserId(String userId) throws AbstractIntegratedException, SQLException {
		/* 1、查询存在发布的目录分组fid, 同时查询该用户的所有目录分组fid */
		String queryPublishCenterGroupsql = "SELECT DISTINCT CR.FID AS FRELATIONID, "
				+ "CR.FCENTERID AS FCENTERID1, "
				+ "CR.FCENTERID1 AS FCENTERID2, "
				+ "CR.FCENTERID2 AS FCENTERID3, "
				+ "CR.FCENTERID3 AS FCENTERID4 "
				+ "FROM T_ABI_PUBLISH T "
				+ "JOIN  T_ABI_CENTER_RELATION CR "
				+ "ON T.FPATH = CR.FID "
				+ "AND CR.FCREATORID = T.FCREATORID "
				+ "WHERE T.FOWNERID = ?";
		
		// Deletes the user's relation rows that neither hold a publish nor lead to one. This first
		// query lists rows holding a publish the user owns and whose creator matches the publish
		// creator; columns are renamed so FCENTERID lands in level 1, FCENTERID1 in level 2, and
		// so on.
		List<QingCenterGroupVO> publishedCenterGroups = dbExecutor.query(queryPublishCenterGroupsql,
				new Object[] { userId }, new ResultHandler<List<QingCenterGroupVO>>() {
					@Override
					public List<QingCenterGroupVO> handle(ResultSet rs) throws SQLException {
						List<QingCenterGroupVO> arrCenterGroup = new ArrayList<QingCenterGroupVO>(10);
						QingCenterGroupVO centerGroupVo = null;
						while (rs.next()) {
							centerGroupVo = new QingCenterGroupVO();
							centerGroupVo.setRelationId(rs.getString("FRELATIONID"));
							centerGroupVo.setLevelId1(rs.getString("FCENTERID1"));
							centerGroupVo.setLevelId2(rs.getString("FCENTERID2"));
							centerGroupVo.setLevelId3(rs.getString("FCENTERID3"));
							centerGroupVo.setLevelId4(rs.getString("FCENTERID4"));
							arrCenterGroup.add(centerGroupVo);
						}
						return arrCenterGroup;
					}
				});
		
		String queryAllCenterGroupsql = "SELECT CR.FID AS FRELATIONID, "
				+ "CR.FCENTERID AS FCENTERID1, "
				+ "CR.FCENTERID1 AS FCENTERID2, "
				+ "CR.FCENTERID2 AS FCENTERID3, "
				+ "CR.FCENTERID3 AS FCENTERID4 "
				+ "FROM T_ABI_CENTER_RELATION CR "
				+ "WHERE CR.FCREATORID = ?";
		
		// Every relation row the user created, in the same column layout, as the candidates for
		// deletion.
		List<QingCenterGroupVO> allCenterGroups = dbExecutor.query(queryAllCenterGroupsql,
				new Object[] { userId }, new ResultHandler<List<QingCenterGroupVO>>() {
					@Override
					public List<QingCenterGroupVO> handle(ResultSet rs) throws SQLException {
						List<QingCenterGroupVO> arrCenterGroup = new ArrayList<QingCenterGroupVO>(10);
						QingCenterGroupVO centerGroupVo = null;
						while (rs.next()) {
							centerGroupVo = new QingCenterGroupVO();
							centerGroupVo.setRelationId(rs.getString("FRELATIONID"));
							centerGroupVo.setLevelId1(rs.getString("FCENTERID1"));
							centerGroupVo.setLevelId2(rs.getString("FCENTERID2"));
							centerGroupVo.setLevelId3(rs.getString("FCENTERID3"));
							centerGroupVo.setLevelId4(rs.getString("FCENTERID4"));
							arrCenterGroup.add(centerGroupVo);
						}
						return arrCenterGroup;
					}
				});
		
		/* 2、删除目录分组表中对应的记录 */
		Set<String> needKeepRelationIdSet = new HashSet<String>();
		
		// Every published row is compared with every candidate; a candidate is kept when its own
		// levels equal the leading levels of some published row. Example: a publish in A/B/C keeps
		// A, A/B and A/B/C, while an empty sibling A/D is deleted.
		for (QingCenterGroupVO sourceGroup : publishedCenterGroups) {
			for (QingCenterGroupVO targetGroup : allCenterGroups) {
			    boolean bGroupNeedKeep = checkGroupNeedKeep(sourceGroup, targetGroup);
			    
			    if (bGroupNeedKeep) {
			        // 收集id
					needKeepRelationIdSet.add(targetGroup.getRelationId());
				}
			}
		}
		
		// 拼接sql中的in list
		String sqlInFid = "null";
		// One placeholder per kept id: two ids give "?,?".
		if (needKeepRelationIdSet.size() > 0) {
			StringBuilder sqlInFidBuilder = new StringBuilder();
			sqlInFidBuilder.append("?");
			for (int i = 1; i < needKeepRelationIdSet.size(); i++) {
				sqlInFidBuilder.append(",?");
			}
			sqlInFid = sqlInFidBuilder.toString();
		}
		
		String deleteEmptySql = "DELETE FROM T_ABI_CENTER_RELATION " +
				"WHERE FID NOT IN(" + sqlInFid + ") AND FCREATORID=? ";
		
		// Kept ids bind first, in list order, then the user id for FCREATORID=?.
		List<String> needKeppFidList = new ArrayList<String>(needKeepRelationIdSet);
		needKeppFidList.add(userId);
		
		dbExecutor.execute(deleteEmptySql, needKeppFidList.toArray());
	}

	/*
	 * sourceGroup:有发布的分组
	 * targetGroup:用户的分组
	 */
	private boolean checkGroupNeedKeep(QingCenterGroupVO sourceGroup, QingCenterGroupVO targetGroup) {
		// Compares only as many levels as the target has, so target A/B matches a source whose
		// levels 1 and 2 are A and B, whatever lies deeper. equals is called on the target's ids,
		// so each level above its deepest set one must be non-null.
		if (StringUtils.isNotBlank(targetGroup.getLevelId4())) {
			if (targetGroup.getLevelId4().equals(sourceGroup.getLevelId4())
					&& targetGroup.getLevelId3().equals(sourceGroup.getLevelId3())
					&& targetGroup.getLevelId2().equals(sourceGroup.getLevelId2())
					&& targetGroup.getLevelId1().equals(sourceGroup.getLevelId1())) {
				return true;
			}
		} else if (StringUtils.isNotBlank(targetGroup.getLevelId3())) {
			if (targetGroup.getLevelId3().equals(sourceGroup.getLevelId3())
					&& targetGroup.getLevelId2().equals(sourceGroup.getLevelId2())
					&& targetGroup.getLevelId1().equals(sourceGroup.getLevelId1())) {
				return true;
			}
		} else if (StringUtils.isNotBlank(targetGroup.getLevelId2())) {
			if (targetGroup.getLevelId2().equals(sourceGroup.getLevelId2())
					&& targetGroup.getLevelId1().equals(sourceGroup.getLevelId1())) {
				return true;
			}
		} else {
			if (targetGroup.getLevelId1().equals(sourceGroup.getLevelId1())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Saves in sibling mode and returns getLevelId1 of the saved VO, which holds the new id when
	 * the VO had no level set and so was added at the top. On a duplicate, the id is found by name
	 * through getCatalogId and relationId is left as it was.
	 */
	public String saveCenterName1(QingCenterGroupVO centerInfo, String userId) throws AbstractIntegratedException, SQLException {
		String categoryId = null;
		try {
			QingCenterGroupVO analysisCenterVO = saveCenterGroup(centerInfo, null, userId);
			centerInfo.setRelationId(analysisCenterVO.getRelationId());
			categoryId = analysisCenterVO.getLevelId1();
		} catch (ACFolderNameDuplicateException e) {
			categoryId = getCatalogId(userId, centerInfo.getName());
		}

		return categoryId;
	}

	/**
	 * Adds one level below the VO's deepest set level and returns levelId2, which holds the new id
	 * when the VO was at level 1. On a duplicate, getCatalogId searches the name at any level of
	 * the user's folders.
	 */
	public String saveCenterName2(QingCenterGroupVO centerInfo, String userId) throws AbstractIntegratedException, SQLException {
		String categoryId = null;
		try {
			QingCenterGroupVO analysisCenterVO = saveCenterGroup(centerInfo, AnalysisCenterDAO.ADD_SUB, userId);
			centerInfo.setRelationId(analysisCenterVO.getRelationId());
			categoryId = analysisCenterVO.getLevelId2();
		} catch (ACFolderNameDuplicateException e) {
			categoryId = getCatalogId(userId, centerInfo.getName());
		}

		return categoryId;
	}

	/**
	 * Child mode from a level-2 VO; levelId3 holds the new id, with the same by-name fallback on a
	 * duplicate.
	 */
	public String saveCenterName3(QingCenterGroupVO centerInfo, String userId) throws AbstractIntegratedException, SQLException {
		String categoryId = null;
		try {
			QingCenterGroupVO analysisCenterVO = saveCenterGroup(centerInfo, AnalysisCenterDAO.ADD_SUB, userId);
			centerInfo.setRelationId(analysisCenterVO.getRelationId());
			categoryId = analysisCenterVO.getLevelId3();
		} catch (ACFolderNameDuplicateException e) {
			categoryId = getCatalogId(userId, centerInfo.getName());
		}

		return categoryId;
	}
	
	/**
	 * Child mode from a level-3 VO; levelId4 holds the new id, with the same by-name fallback on a
	 * duplicate.
	 */
	public String saveCenterName4(QingCenterGroupVO centerInfo, String userId) throws AbstractIntegratedException, SQLException {
		String categoryId = null;
		try {
			QingCenterGroupVO analysisCenterVO = saveCenterGroup(centerInfo, AnalysisCenterDAO.ADD_SUB, userId);
			centerInfo.setRelationId(analysisCenterVO.getRelationId());
			categoryId = analysisCenterVO.getLevelId4();
		} catch (ACFolderNameDuplicateException e) {
			categoryId = getCatalogId(userId, centerInfo.getName());
		}

		return categoryId;
	}
	
	/**
	 * 分析中心 > 获取所有分组下的所有预置发布
	 */
	public List<PublishVO> loadAllPresetPublishInfos(String presetUserId) throws AbstractIntegratedException, SQLException { // 加载所有文件夹下的所有发布
		getExtRptGroupIdMapFullPath(presetUserId);
		StringBuilder sqlSelect = new StringBuilder();
		
		// Admins get only the theme joins; other users also get the external-report info and group
		// joins.
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		
		String dataFieldStr = "";
		String dataSourceStr = "";
		String dataTypeStr = "";
		if (isCurrentUserInQingAdminRole) {
			dataFieldStr = " THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME";
			dataSourceStr = " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID";
		} else {
			dataFieldStr = " THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME, EXTRPT.FNAME AS EXTRPTNAME, TQEG.FNAME AS EXTRPTGROUPNAME, TQEG.FID AS EXTRPTGROUPID ";
			dataSourceStr = " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID LEFT JOIN T_ABI_EXTRPT_GROUP TQEG ON TQEG.FID = EXTRPT.FGROUPID";
		}
		
		// The inner subquery first narrows to FTYPE "1" and the given owner, then the outer joins
		// add theme and folder names; newest first.
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, QC.FNAME AS PATHTEXT, P.FCREATETIME, P.FUPDATETIME, ")
			.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA,")
			.append(dataFieldStr)
			.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, P1.FCREATETIME, P1.FUPDATETIME,")
			.append(" P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA ")
			.append(" FROM T_ABI_PUBLISH P1")
			.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=?")
			.append(dataTypeStr)
			.append(") P")
			.append(dataSourceStr)
			.append(" LEFT JOIN T_ABI_CENTER QC ON QC.FID = P.FPATH")
			.append(" ORDER BY P.FCREATETIME DESC"); // 按发布时间的先后排序
		
		// Type "1" and the preset owner, in subquery order.
		Object[] params = new Object[] {"1", presetUserId};
		List<PublishVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<PublishVO>>() {

			@Override
			public List<PublishVO> handle(ResultSet rs) throws SQLException {
				List<PublishVO> listVO = new ArrayList<PublishVO>(); // 存储每一条发布的信息
				// Maps publish id to tag id for bill and report sources, so all their folder paths
				// are fetched with one queryFormFullPath call after the loop instead of one per
				// row.
				Map<String, String> publishSourceGroupIdMap = new HashMap<String, String>(16); // 存放流程或者帐表文件夹id与发布Id對應关系
				PublishVO vo = null; // 每一条发布的信息
				while (rs.next()) {
					String fid = rs.getString("FID");
					if (vo != null && fid.equals(vo.getId())) { // 去除重复数据
						continue;
					}
					vo = new PublishVO();
					vo.setId(fid);
					vo.setPublishTargetType(rs.getInt("FTYPE"));
					vo.setName(rs.getString("FNAME"));
					vo.setPath(rs.getString("FPATH"));
					vo.setSchemaId(rs.getString("FSCHEMAID"));
					vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					vo.setCarryData(rs.getBoolean("FCARRYDATA"));

					vo.setPublishSourceType(rs.getString("FSOURCE"));
					String publishSourceType = rs.getString("FSOURCE");
					
					vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime()); // 创建时间
					vo.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime()); // 更新时间
					
					//格式化创建和更新时间
					vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					vo.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));

					if (PublishSourceEnum.dashboard.name().equals(publishSourceType) || PublishSourceEnum.subject.name().equals(publishSourceType)) {
						vo.setPublishSourceName(rs.getString("THEMENAME")); // 分组名称
						vo.setPublishSourceGroupName(rs.getString("THEMEGROUPNAME")); // 分组名称
					} else if (PublishSourceEnum.bill.name().equals(publishSourceType) || PublishSourceEnum.report.name().equals(publishSourceType)) {
						try {
							vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							//这里设置的是文件夹id，在下面取到文件夹名称后，再将其替换为正在的名称
							publishSourceGroupIdMap.put(fid, rs.getString("FTAGID")); // 分组名称为流程或者帐表文件夹
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e);
						}
					} else {
						vo.setPublishSourceName(rs.getString("FTAGID")); // 主题名称
                    }

					vo.setTagId(rs.getString("FTAGID"));
					vo.setPreset(true);
					listVO.add(vo);
				}
				
				// Second pass: each stored tag id is replaced by its full path; a tag id missing
				// from the returned map leaves the group name null.
				Map<String, String> publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath(publishSourceGroupIdMap.values());
				for(PublishVO publishVO : listVO) {
					String publishSourceGroupId = publishSourceGroupIdMap.get(publishVO.getId());
					if(publishSourceGroupId != null) {
						publishVO.setPublishSourceGroupName(publishSourceGroupNameMap.get(publishSourceGroupId)); // 设置分组名称为流程或者帐表文件夹的名称
					}
				}

				return listVO;
			}
		});

		return listVO;
	}
		
	/**
	 * 分析中心 > 获取所有分组下的所有发布
	 */
	public List<PublishVO> loadAllPublishInfos(
			String userId) throws SQLException, AbstractIntegratedException {
		
		// Same as loadAllPresetPublishInfos for any owner: always the full join set, and VOs are
		// not flagged preset.
		getExtRptGroupIdMapFullPath(userId);
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, P.FCREATETIME, P.FUPDATETIME, ")
			.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME, EXTRPT.FNAME AS EXTRPTNAME, TQEG.FNAME AS EXTRPTGROUPNAME, TQEG.FID AS EXTRPTGROUPID ")
			.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, P1.FCREATETIME, P1.FUPDATETIME, ")
			.append(" P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA FROM T_ABI_PUBLISH P1")
			.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? ) P")
			.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
			.append(" LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID")
			.append(" LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID")
			.append(" LEFT JOIN T_ABI_EXTRPT_GROUP TQEG ON TQEG.FID = EXTRPT.FGROUPID")
			.append(" ORDER BY P.FCREATETIME DESC"); // 按发布时间的先后排序
		
		// Type "1" and the owner, in subquery order.
		Object[] params = new Object[] {"1", userId};
		List<PublishVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<PublishVO>>() {

			@Override
			public List<PublishVO> handle(ResultSet rs) throws SQLException {
				List<PublishVO> listVO = new ArrayList<PublishVO>(10); // 存储每一条发布的信息
				Map<String, String> publishSourceGroupIdMap = new HashMap<String, String>(16); // 存放流程或者帐表文件夹id与发布Id對應关系
				PublishVO vo = null; // 每一条发布的信息
				while (rs.next()) {
					String fid = rs.getString("fid");
					if (vo != null && fid.equals(vo.getId())) { // 去除重复数据
						continue;
					}
					vo = new PublishVO();
					vo.setId(fid);
					vo.setPublishTargetType(rs.getInt("FTYPE"));
					vo.setName(rs.getString("FNAME"));
					vo.setPath(rs.getString("FPATH"));
					vo.setSchemaId(rs.getString("FSCHEMAID"));
					vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					vo.setCarryData(rs.getBoolean("FCARRYDATA"));

					vo.setPublishSourceType(rs.getString("FSOURCE"));
					String publishSourceType = rs.getString("FSOURCE");
					
					vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime()); // 创建时间
					vo.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime()); // 更新时间
					
					//格式化创建和更新时间
					vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					vo.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));

					if (PublishSourceEnum.dashboard.name().equals(publishSourceType) || PublishSourceEnum.subject.name().equals(publishSourceType)) {
						vo.setPublishSourceName(rs.getString("THEMENAME")); // 分组名称
						vo.setPublishSourceGroupName(rs.getString("THEMEGROUPNAME")); // 分组名称
					} else if (PublishSourceEnum.bill.name().equals(publishSourceType) || PublishSourceEnum.report.name().equals(publishSourceType)) {
						try {
							vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							//这里设置的是文件夹id，在下面取到文件夹名称后，再将其替换为正在的名称
							publishSourceGroupIdMap.put(fid, rs.getString("FTAGID")); // 分组名称为流程或者帐表文件夹
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e);
						}
					} else {
						vo.setPublishSourceName(rs.getString("FTAGID")); // 主题名称
                    }

					vo.setTagId(rs.getString("FTAGID"));
					listVO.add(vo);
				}
				
				
				Map<String, String> publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath(publishSourceGroupIdMap.values());
				for(PublishVO publishVO : listVO) {
					String publishSourceGroupId = publishSourceGroupIdMap.get(publishVO.getId());
					if(publishSourceGroupId != null) {
						publishVO.setPublishSourceGroupName(publishSourceGroupNameMap.get(publishSourceGroupId)); // 设置分组名称为流程或者帐表文件夹的名称
					}
					
				}

				return listVO;
			}
		});

		return listVO;
	}
	
	/**
	 * 根据发布来源返回 where 语句
	 */
	public String generateWhereClause(
			boolean isCurrentUserInQingAdminRole, String currentType) {
		// Only dashboard and moduleLonger narrow the source, and both require the admin role;
		// without it "AND 1=0" makes the query match nothing. Any other type adds no condition.
		String whereClause = "";
		if ("dashboard".equals(currentType)) {
			whereClause = isCurrentUserInQingAdminRole ? "AND P.FSOURCE = 'dashboard'" : "AND 1=0";
		} else if ("moduleLonger".equals(currentType)) {
			whereClause = isCurrentUserInQingAdminRole ? "AND (P.FSOURCE = 'bill' OR P.FSOURCE = 'subject')" : "AND 1=0";
		}
		return whereClause;
	}
	
	/**
	 * 分析中心-获取预置分组下所有发布的数量(含分页)
	 */
	public Integer loadAllPresetPublishInfosByPaginationCount( 
			String presetUserId, String pathId, String searchText, String currentType) throws AbstractIntegratedException, SQLException {
		// Counts the preset owner's publishes in one folder; the clause from generateWhereClause
		// is appended directly, then an optional name filter.
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		StringBuilder sqlStringBuilder = new StringBuilder();
		final String selectClause = "SELECT COUNT(1) AS RPESETPUBLISHINFOCOUNT FROM T_ABI_PUBLISH P WHERE P.FTYPE = ? AND P.FOWNERID = ? AND P.FPATH = ?";
		String whereClause = generateWhereClause(isCurrentUserInQingAdminRole, currentType);
		sqlStringBuilder.append(selectClause).append(whereClause);
		
		ArrayList<Object> queryValue = new ArrayList<Object>();
		queryValue.add("1"); // 发布类型固定为1
		queryValue.add(presetUserId);
		queryValue.add(pathId);
		
		// The search is case-insensitive by upper-casing both sides: searchText "ab" binds "%AB%"
		// against UPPER(P.FNAME).
		if (StringUtils.isNotBlank(searchText)) {
			sqlStringBuilder.append(" AND (UPPER(P.FNAME) LIKE ?)");
			queryValue.add("%" + searchText.toUpperCase() + "%");
		}
		
		return dbExecutor.query(sqlStringBuilder.toString(), queryValue.toArray(), new ResultHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getInt("RPESETPUBLISHINFOCOUNT");
				}
				// Zero when the count query yields no row.
				return 0;
			}
		});
	}
	
	/**
	 * 分析中心 > 获取预置分组下的发布并分页
	 */
	public List<PublishVO> loadAllPresetPublishInfosByPagination(
			String presetUserId, String pathId, 
			Integer pageSize, Integer offSet, String searchText, String currentType, 
			String sortField, String sortOrder) throws SQLException, AbstractIntegratedException {
		
		getExtRptGroupIdMapFullPath(presetUserId);
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		
		String dataFieldStr = "";
		String dataSourceStr = "";
		if (isCurrentUserInQingAdminRole) {
			dataFieldStr = " THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME";
			dataSourceStr = " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID";
		} else {
			dataFieldStr = " THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME, EXTRPT.FNAME AS EXTRPTNAME, TQEG.FNAME AS EXTRPTGROUPNAME, TQEG.FID AS EXTRPTGROUPID ";
			dataSourceStr = " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID LEFT JOIN T_ABI_EXTRPT_GROUP TQEG ON TQEG.FID = EXTRPT.FGROUPID";
		}

		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect
			.append("SELECT TOP %s,%s P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, P.FCREATETIME, P.FUPDATETIME, ")
			.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, P.FMODIFIERID, ")
			.append(dataFieldStr)
			.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, P1.FCREATETIME, P1.FUPDATETIME, ")
			.append(" P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA, P1.FMODIFIERID FROM T_ABI_PUBLISH P1");
		
		// The "TOP %s,%s" token is filled by String.format with pageSize then offSet; without
		// both, the token is removed. Formatting runs before the WHERE and LIKE parts are added,
		// so none of that later text passes through format.
		String sql = sqlSelect.toString();
		// 未传分页参数时去掉分页语句
		String result = 
			(offSet != null && pageSize != null) ? String.format(sql, pageSize, offSet) : sql.replace("TOP %s,%s", "");

		sqlSelect = new StringBuilder(result);
		
		// currentType picks the source filter inside the subquery: null allows any source,
		// dashboard and extreport fix one source, moduleLonger takes bill or subject. Each variant
		// closes the subquery with ") P".
		if (currentType == null) {
			if (searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND (UPPER(P1.FNAME) LIKE ?)) P");
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=?) P");
			}
		} else if (currentType.equals("dashboard")) {
			if (searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND P1.FSOURCE = 'dashboard' AND (UPPER(P1.FNAME) LIKE ?)) P");
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND P1.FSOURCE = 'dashboard') P");
			}
		} else if (currentType.equals("extreport")) {
			if (searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND P1.FSOURCE = 'extreport' AND (UPPER(P1.FNAME) LIKE ?)) P");
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND P1.FSOURCE = 'extreport') P");
			}
		} else if (currentType.equals("moduleLonger")) {
			if (searchText != null && searchText.length() > 0) {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND (P1.FSOURCE = 'bill' OR P1.FSOURCE = 'subject') AND (UPPER(P1.FNAME) LIKE ?)) P");
			} else {
				sqlSelect.append(" WHERE P1.FTYPE=? AND P1.FOWNERID=? AND P1.FPATH=? AND (P1.FSOURCE = 'bill' OR P1.FSOURCE = 'subject')) P");
			}
		}

		// Either sort argument missing resets both, giving creation time descending.
		if (sortField == null || sortOrder == null) {
			sortField = "createTime";
			sortOrder = "DESC";
		}
		
		// 排序方向只允许ASC或DESC
		String sqlSortFieldAndOrder = new StringBuilder(" ORDER BY ")
			.append(sortField.equals("createTime") ? "P.FCREATETIME " : "P.FNAME ")
			.append("ASC".equalsIgnoreCase(sortOrder) ? "ASC" : "DESC").toString();
		// The joins in dataSourceStr must come after ") P" and before ORDER BY, so they are placed
		// ahead of the sort clause. Sort field createTime maps to FCREATETIME, any other value to
		// FNAME.
		StringBuilder sqlSelectOfEnd = new StringBuilder(dataSourceStr).append(sqlSortFieldAndOrder);
		
		sqlSelect = sqlSelect.append(sqlSelectOfEnd);
		
		// The array length follows the placeholders: three for type, owner and folder, and a
		// fourth for the LIKE pattern when searchText is non-empty.
		Integer n = (searchText != null && searchText.length() > 0) ? 4 : 3;
		Object[] params = new Object[n];
		params[0] = "1";
		params[1] = presetUserId;
		params[2] = pathId;
		
		if (searchText != null && searchText.length() > 0) {
			params[3] = "%" + searchText.toUpperCase() + "%";
		}
		List<PublishVO> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<PublishVO>>() {

			@Override
			public List<PublishVO> handle(final ResultSet rs) throws SQLException {
				List<PublishVO> listVO = new ArrayList<PublishVO>(); // 存储每一条发布的信息
				Map<String, String> publishSourceGroupIdMap = new HashMap<String, String>(16); // 存放流程或者帐表文件夹id与发布Id對應关系
				PublishVO vo = null; // 每一条发布的信息
				
				while (rs.next()) {
					String fid = rs.getString("FID");
					if (vo != null && fid.equals(vo.getId())) { // 去除重复
						continue;
					}
					vo = new PublishVO();
					vo.setId(fid);
					vo.setPublishTargetType(rs.getInt("FTYPE"));
					vo.setName(rs.getString("FNAME"));
					vo.setPath(rs.getString("FPATH"));
					vo.setSchemaId(rs.getString("FSCHEMAID"));
					vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					vo.setCarryData(rs.getBoolean("FCARRYDATA"));

					vo.setPublishSourceType(rs.getString("FSOURCE"));
					String publishSourceType = rs.getString("FSOURCE");
					
					vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime()); // 创建时间
					vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME"))); // 创建时间格式化
					
					vo.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime()); // 更新时间
					vo.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME"))); // 更新时间格式化

					if (PublishSourceEnum.dashboard.name().equals(publishSourceType) || PublishSourceEnum.subject.name().equals(publishSourceType)) {
						vo.setPublishSourceName(rs.getString("THEMENAME")); // 分组名称
						vo.setPublishSourceGroupName(rs.getString("THEMEGROUPNAME")); // 分组名称
					} else if (PublishSourceEnum.bill.name().equals(publishSourceType) || PublishSourceEnum.report.name().equals(publishSourceType)) {
						try {
							vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							//这里设置的是文件夹id，在下面取到文件夹名称后，再将其替换为正在的名称
							publishSourceGroupIdMap.put(fid, rs.getString("FTAGID")); // 分组名称为流程或者帐表文件夹
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e);
						}
					} else {
						vo.setPublishSourceName(rs.getString("FTAGID")); // 主题名称
                    }

					vo.setTagId(rs.getString("FTAGID"));
					vo.setPreset(true);
					vo.setModifierId(rs.getString("FMODIFIERID"));
					listVO.add(vo);
				}
				
				Map<String, String> publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath(publishSourceGroupIdMap.values());
				for (PublishVO publishVO : listVO) {
					String publishSourceGroupId = publishSourceGroupIdMap.get(publishVO.getId());
					if (publishSourceGroupId != null) {
						publishVO.setPublishSourceGroupName(publishSourceGroupNameMap.get(publishSourceGroupId)); // 设置分组名称为流程或者帐表文件夹的名称
					}
				}

				return listVO;
			}
		});

		return listVO;
	}
	
	/**
	 * 分析中心-获取用户下所有发布的数量(含分页)
	 */
	public Integer loadAllPublishInfosByPaginationCount(
			boolean isPresetPublish, String spaceId, 
			List<String> mergeRelationIds,
			String searchText, String currentType) throws AbstractIntegratedException, SQLException {
		// Counts FTYPE "1" publishes in the given relation folders, optionally limited to one
		// space. mergeRelationIds must be non-null; its size sets the number of IN placeholders.
		StringBuilder sqlStringBuilder = new StringBuilder();
		String selectClause = "SELECT COUNT(1) AS PUBLISHINFOCOUNT FROM T_ABI_PUBLISH P WHERE P.FTYPE = ?"
				+ (spaceId == null ? "" : " AND P.FSPACEID = ?")
				+ " AND P.FPATH IN ";
		
		boolean hasPermission = true;
		// hasPermission stays true except for preset publishes, where it follows the admin role;
		// PublishUtil combines it with currentType to build the source condition.
		if (isPresetPublish) {
			hasPermission = IntegratedHelper.isCurrentUserInQingAdminRole();
		}
		selectClause = SqlUtil.appendInCondition(selectClause, mergeRelationIds.size());
		
		String whereClause = PublishUtil.generateSourceTypeConditionSql(
				currentType, hasPermission, "P");
		
		sqlStringBuilder.append(selectClause).append(whereClause);
		
		// Bind order matches the clauses: "1", optional space, relation ids, optional LIKE
		// pattern.
		List<Object> params = new ArrayList<Object>();
		params.add("1"); // 发布类型固定为1
		if (spaceId != null) {
			params.add(spaceId);
		}
		params.addAll(mergeRelationIds);
		if (searchText != null && searchText.length() > 0) {
			sqlStringBuilder.append(" AND (UPPER(P.FNAME) LIKE ?)");
			params.add("%" + searchText.toUpperCase() + "%");
		}
		
		return dbExecutor.query(sqlStringBuilder.toString(), params.toArray(), new ResultHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getInt("PUBLISHINFOCOUNT");
				}
				return 0;
			}
		});
	}
	
	/**
	 * 分页获取所有文件夹下的所有发布
	 */
	public List<PublishVO> loadAllPublishInfosByPagination(
			boolean isPresetPublish, String spaceId, 
			List<String> mergeRelationIds,
			Integer pageSize, Integer offSet, 
			String searchText, String currentType, 
			String sortField, String sortOrder) 
					throws SQLException, AbstractIntegratedException {
		
		// Filters run inside a subquery, after which theme, external-report and
		// collaboration-space tables are joined for names and space type.
		List<Object> params = new ArrayList<Object>(10);
		StringBuilder sqlSelect = new StringBuilder();
		sqlSelect
			.append("SELECT TOP %s,%s P.FID, P.FTYPE, P.FSOURCE, P.FNAME, P.FPATH, ")
			.append("P.FCREATETIME, P.FUPDATETIME, P.FCREATORID, P.FOWNERID, P.FMODIFIERID,")
			.append(" P.FSCHEMAID, P.FANALYSIS, P.FTAGID, P.FCARRYDATA, P.FSPACEID, ")
			.append("THEME.FNAME AS THEMENAME, TQTG.FNAME AS THEMEGROUPNAME, ")
			.append("EXTRPT.FNAME AS EXTRPTNAME, TQEG.FNAME AS EXTRPTGROUPNAME, TQEG.FID AS EXTRPTGROUPID, ")
			.append("TQCS.FSPACETYPE, TQCS.FNAME AS FSPACENAME,P.FSCHEMAUPDATETIME ")
			.append(" FROM (SELECT P1.FID, P1.FTYPE, P1.FSOURCE, P1.FNAME, P1.FPATH, ")
			.append("P1.FCREATETIME, P1.FUPDATETIME, P1.FCREATORID, P1.FOWNERID, P1.FMODIFIERID,P1.FSCHEMAUPDATETIME,")
			.append(" P1.FSCHEMAID, P1.FANALYSIS, P1.FTAGID, P1.FCARRYDATA, P1.FSPACEID FROM T_ABI_PUBLISH P1")
			.append(" WHERE P1.FTYPE=?")
			.append(spaceId == null ? "" : " AND P1.FSPACEID=?")
			.append(" AND P1.FPATH IN ");
		
		params.add("1");	// 发布类型固定为1
		if (spaceId != null) {
			params.add(spaceId);
		}
		// appendInCondition with an empty prefix yields only the placeholder list, placed after
		// "P1.FPATH IN ".
		sqlSelect.append(SqlUtil.appendInCondition("", mergeRelationIds.size()));
		params.addAll(mergeRelationIds);
		
		boolean hasPermission = true;
		if (isPresetPublish) {
			hasPermission = IntegratedHelper.isCurrentUserInQingAdminRole();
		}
		String whereClause = PublishUtil.generateSourceTypeConditionSql(currentType,
				hasPermission, "P1");
		
		sqlSelect.append(whereClause);
		
		// 按名称模糊搜索
		if(StringUtils.isNotEmpty(searchText)){
			sqlSelect.append("AND UPPER(P1.FNAME) LIKE ? ");
			params.add("%" + searchText.toUpperCase() + "%");
		}
		
		// ") P" closes the subquery so the joins below apply to its already filtered rows.
		sqlSelect.append(") P ");
		
		sqlSelect
			.append(" LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID")
			.append(" LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID")
			.append(" LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID")
			.append(" LEFT JOIN T_ABI_EXTRPT_GROUP TQEG ON TQEG.FID = EXTRPT.FGROUPID")
			.append(" LEFT JOIN T_ABI_COLLABORATION_SPACE TQCS ON P.FSPACEID = TQCS.FID");
				
		String sqlSortFieldAndOrder = PublishUtil.generateSortConditionSql(sortField, sortOrder, "P");
		
		sqlSelect = sqlSelect.append(sqlSortFieldAndOrder);
		
		// Paging applies only with a non-negative offset and a positive page size; otherwise the
		// token is dropped and all matching rows return. Example: pageSize 20 and offSet 40 fill
		// it as "TOP 20,40".
		String sql = sqlSelect.toString();
		
		// 参数合法性校验
		if(offSet != null && pageSize != null && offSet >= 0 && pageSize > 0 ){
			sql = String.format(sql, pageSize, offSet);
		}else{
			// 去掉分页语句
			sql = sql.replace("TOP %s,%s","");
		}
		
		// 文件夹全路径
		getExtRptGroupIdMapFullPath(spaceId);
		
		List<PublishVO> listVO = dbExecutor.query(sql, params.toArray(), new ResultHandler<List<PublishVO>>() {
			@Override
			public List<PublishVO> handle(final ResultSet rs) throws SQLException {
				// Read once per query and compared with each row's owner below.
				String presetUserId = IntegratedHelper.getPresetUserId();
				
				List<PublishVO> listVO = new ArrayList<PublishVO>(10); // 存储每一条发布的信息
				Map<String, String> publishSourceGroupIdMap = new HashMap<String, String>(16); // 存放流程或者帐表文件夹id与发布Id對應关系
				PublishVO vo = null; // 每一条发布的信息
				
				while (rs.next()) {
					String fid = rs.getString("fid");
					if (vo != null && fid.equals(vo.getId())) { // 去除重复
						continue;
					}
					vo = new PublishVO();
					vo.setId(fid);
					vo.setPublishTargetType(rs.getInt("FTYPE"));
					vo.setName(rs.getString("FNAME"));
					vo.setPath(rs.getString("FPATH"));
					vo.setSchemaId(rs.getString("FSCHEMAID"));
					vo.setCanAnalysis(rs.getBoolean("FANALYSIS"));
					vo.setCarryData(rs.getBoolean("FCARRYDATA"));

					vo.setPublishSourceType(rs.getString("FSOURCE"));
					String publishSourceType = rs.getString("FSOURCE");
					
					vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime()); // 创建时间
					vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME"))); // 创建时间格式化
					
					vo.setUpdateTime(rs.getTimestamp("FUPDATETIME").getTime()); // 更新时间
					vo.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME"))); // 更新时间格式化
					
					// The schema update time is kept only in formatted form.
					vo.setSchemaUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FSCHEMAUPDATETIME")));

					if (PublishSourceEnum.dashboard.name().equals(publishSourceType) || PublishSourceEnum.subject.name().equals(publishSourceType)) {
						vo.setPublishSourceName(rs.getString("THEMENAME")); // 分组名称
						vo.setPublishSourceGroupName(rs.getString("THEMEGROUPNAME")); // 分组名称
					} else if (PublishSourceEnum.bill.name().equals(publishSourceType) || PublishSourceEnum.report.name().equals(publishSourceType)) {
						try {
							vo.setPublishSourceName(IntegratedHelper.queryFormDisplayName(rs.getString("FTAGID")));
							//这里设置的是文件夹id，在下面取到文件夹名称后，再将其替换为正在的名称
							publishSourceGroupIdMap.put(fid, rs.getString("FTAGID")); // 分组名称为流程或者帐表文件夹
						} catch (IntegratedRuntimeException e) {
							throw new SQLException(e);
						}
					} else {
						vo.setPublishSourceName(rs.getString("FTAGID")); // 主题名称
                    }
					
					vo.setTagId(rs.getString("FTAGID"));
					vo.setSpaceId(rs.getString("FSPACEID")); // 发布的空间Id
					vo.setCreatorId(rs.getString("FCREATORID")); // 谁创建的
					vo.setModifierId(rs.getString("FMODIFIERID")); // 谁最后一次修改的
					
					/* 协作空间时，spaceid是协作空间id，否则是个人id */
					String spaceType = rs.getString("FSPACETYPE");
					// Collaboration rows report the space id as user id and are not flagged
					// preset; other rows report the owner and are flagged preset when the owner is
					// the preset user.
					if (String.valueOf(SpaceType.COLLABORATION.getValue()).equals(spaceType)) {
						vo.setUserId(rs.getString("FSPACEID")); // 所属用户id
					} else {
						String ownerId = rs.getString("FOWNERID");
						if (presetUserId.equals(ownerId)) {
							vo.setPreset(true);
						}
						vo.setUserId(ownerId); // 所属用户id
					}
					
					vo.setSpaceType(spaceType); // 空间类型
					vo.setSpaceName(rs.getString("FSPACENAME")); // 空间名称
					
					listVO.add(vo);
				}
				
				// 填充发布源分组名称
				Map<String, String> publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath(publishSourceGroupIdMap.values());
				for (PublishVO publishVO : listVO) {
					String publishSourceGroupId = publishSourceGroupIdMap.get(publishVO.getId());
					if (publishSourceGroupId != null) {
						// 设置分组名称为流程或者帐表文件夹的名称
						publishVO.setPublishSourceGroupName(publishSourceGroupNameMap.get(publishSourceGroupId)); 
					}
				}
				
				return listVO;
			}
		});

		return listVO;
	}

	/*
	 * 分析中心文件夹
	 * @return {Map<FID, FullPath>}
	 */
	private Map<String, String> getExtRptGroupIdMapFullPath(String spaceId) 
			throws AbstractIntegratedException, SQLException {
		
		// Maps each external-report group id to its full name path, following up to three parents
		// through self joins on FPARENTID; a null spaceId takes groups of every space.
		final String SUB_QUERY = "SELECT FID FROM T_ABI_EXTRPT_GROUP"
				+ (spaceId == null ? "" : " WHERE FSPACEID = ?");
		List<Object> subParms = new ArrayList<Object>();
		if (spaceId != null) {
			subParms.add(spaceId);
        }
		
		List<String> idS = dbExecutor.query(SUB_QUERY, subParms.toArray(), 
			new ResultHandler<List<String>>() {
				@Override
				public List<String> handle(final ResultSet rs) throws SQLException {
					List<String> ids = new ArrayList<String>(16);
					while (rs.next()) {
						ids.add(rs.getString("FID"));
					}
					return ids;
				}
			});
		
		// 分析中心文件夹为空的情况
		if (CollectionUtils.isEmpty(idS)) {
			// An empty map is returned early, which also keeps the IN list below from being empty.
			return new HashMap<String, String>(1);
		}

		final String listParamStrInSQL = getListParamStrInSQL(idS);
		final String QUERY_TABLE = " T_ABI_EXTRPT_GROUP ";
		final String pathDelimiter = "/";
		final StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT G1.FID AS FID, G1.FNAME AS PARENT1, G2.FNAME AS PARENT2, G3.FNAME AS PARENT3, G4.FNAME AS PARENT4 ");
		buffer.append(" FROM ");
		buffer.append(QUERY_TABLE).append(" AS G1");
		buffer.append(" LEFT JOIN ");
		buffer.append(QUERY_TABLE).append(" AS G2").append(" ON G1.FPARENTID = G2.FID ");
		buffer.append(" LEFT JOIN ");
		buffer.append(QUERY_TABLE).append(" AS G3").append(" ON G2.FPARENTID = G3.FID ");
		buffer.append(" LEFT JOIN ");
		buffer.append(QUERY_TABLE).append(" AS G4").append(" ON G3.FPARENTID = G4.FID ");
		buffer.append(" WHERE G1.FID IN( ").append(listParamStrInSQL).append(" )");
		Object[] ids = idS.toArray();

		return dbExecutor.query(buffer.toString(), ids,
			new ResultHandler<Map<String, String>>() {
				@Override
				public Map<String, String> handle(final ResultSet rs) throws SQLException {
					Map<String, String> extRptGroupIdMapFullPath = new HashMap<String, String>(16);
					while (rs.next()) {
						// The path is built root-first: PARENT1 is the group itself and PARENT4
						// its farthest ancestor. Example: C under B under A gives "A/B/C";
						// ancestors beyond the fourth level are left out.
						String fullPath = "";
						String groupId = rs.getString("FID");
						String parent1 = rs.getString("PARENT1");
						String parent2 = rs.getString("PARENT2");
						String parent3 = rs.getString("PARENT3");
						String parent4 = rs.getString("PARENT4");
						if (StringUtils.isNotEmpty(parent1)) {
							fullPath = parent1;
						}
						if (StringUtils.isNotEmpty(parent2)) {
							fullPath = parent2 + "/" + fullPath;
						}
						if (StringUtils.isNotEmpty(parent3)) {
							fullPath = parent3 + "/" + fullPath;
						}
						if (StringUtils.isNotEmpty(parent4)) {
							fullPath = parent4 + "/" + fullPath;
						}
						extRptGroupIdMapFullPath.put(groupId, fullPath);
					}
					return extRptGroupIdMapFullPath;
				}
			});
	}
	
	/**
	 * sql 中的 in (?,?,?....)  处理
	 */
	private String getListParamStrInSQL(List<String> paramList) {
		// One "?" per element, comma-joined; a null list gives "null". An empty list still yields
		// a single "?", so callers check for emptiness first, as getExtRptGroupIdMapFullPath does.
		String sqlInParam = "null";
		
		if (paramList == null) {
			return sqlInParam;
		}
		StringBuilder sqlInParamBuilder = new StringBuilder();
		sqlInParamBuilder.append("?");
		for (int i = 1; i < paramList.size(); i++) {
			sqlInParamBuilder.append(",?");
		}
		
		sqlInParam = sqlInParamBuilder.toString();
		return sqlInParam;
	}
	
	/**
	 * 获取分组下面的所有发布数
	 * @return Map<FPATH, COUNT>
	 */
	public Map<String, Integer> getHitNumberOfAllPath(String spaceId, String searchText, String currentType, boolean isQingRpt)
			throws AbstractIntegratedException, SQLException {
		// Bind order follows selectClause: "1", optional space, optional LIKE pattern.
		StringBuilder sqlStringBuilder = new StringBuilder();
		String searchTextSql = "";
		List<Object> params = new ArrayList<Object>();
		params.add(String.valueOf(1));
		if (spaceId != null) {
			params.add(spaceId);
		}
		
		if (searchText != null && !searchText.isEmpty()) {
		    searchTextSql = " AND UPPER(P.FNAME) LIKE ? ";
			params.add("%" + searchText.toUpperCase() + "%");
		}
		
		String selectClause = "SELECT P.FPATH, COUNT(1) AS COUNT"
				+ " FROM T_ABI_PUBLISH P "
				+ "WHERE P.FTYPE = ?"
				+ (spaceId == null ? "" : " AND P.FSPACEID = ?")
				+ searchTextSql;
		String whereClause = "";
        // With no type, or one no branch below names, isQingRpt selects either extreport publishes
        // or all other sources. The result maps FPATH, the relation id, to its publish count.
        if (currentType == null || (!currentType.equals("dashboard") && !currentType.equals("extreport") && !currentType.equals("moduleLonger"))) {
			whereClause = isQingRpt ? "AND P.FSOURCE = 'extreport' GROUP BY P.FPATH" : "AND P.FSOURCE <> 'extreport' GROUP BY P.FPATH";
		} else if (currentType.equals("dashboard")) {
			// An explicit dashboard, extreport or moduleLonger type ignores isQingRpt.
			whereClause = "AND P.FSOURCE = 'dashboard' GROUP BY P.FPATH";
		} else if (currentType.equals("extreport")) {
			whereClause = "AND P.FSOURCE = 'extreport' GROUP BY P.FPATH";
		} else if (currentType.equals("moduleLonger")) {
			whereClause = "AND (P.FSOURCE = 'bill' OR P.FSOURCE = 'subject') GROUP BY P.FPATH";
		}
		sqlStringBuilder.append(selectClause).append(whereClause);
		
		return dbExecutor.query(sqlStringBuilder.toString(), params.toArray(), new ResultHandler<Map<String, Integer>>() {
			@Override
			public Map<String, Integer> handle(final ResultSet rs) throws SQLException {
				Map<String, Integer> centerCount = new HashMap<String, Integer>(8);
				while (rs.next()) {
                    // Folders with no matching publish are absent from the map rather than mapped
                    // to zero.
                    centerCount.put(rs.getString("FPATH"), rs.getInt("COUNT"));
				}
				return centerCount;
            }
		});
	}
	
	/**
	 * 加载多个分组的信息
	 */
	public Map<String, String> loadCenterGroupsByIds(Set<String> ids) 
			throws AbstractIntegratedException, SQLException {
		if(CollectionUtils.isEmpty(ids)) {
			return new HashMap<String, String>(0);
		}
		
		// 拼接sql中的in参数list
		StringBuilder sqlInIdsBuilder = new StringBuilder();
		sqlInIdsBuilder.append("?");
		for (int i = 1; i < ids.size(); i++) {
			sqlInIdsBuilder.append(",?");
		}
		String sqlInParam = sqlInIdsBuilder.toString();
		
		String pathDelimiter = "/";
		// The ids come from the joined center rows, not the relation columns, so a level that
		// matches no center row reads as null and is left out of the path.
		String sql = " SELECT CR.FID AS FRELATIONID, C1.FID as FCENTERID1, C2.FID as FCENTERID2, C3.FID as FCENTERID3, C4.FID as FCENTERID4 "
				+ " FROM T_ABI_CENTER_RELATION CR "
				+ " LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID "
				+ " LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID "
				+ " LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID "
				+ " LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID "
				+ " WHERE CR.FID in (" + sqlInParam + ")";
		
		return dbExecutor.query(sql, ids.toArray(), new ResultHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(final ResultSet rs) throws SQLException {
				Map<String, String> relationIdToCenterPathIdMap = new HashMap<String, String>(16);
				while (rs.next()) {
					// 路径ID
					String relationId = rs.getString("FRELATIONID");
					// Example: levels a, b, null, null give "a/b"; a row whose level 1 is missing
					// starts with "/".
					String centerPathId = "";

					String centerId1 = rs.getString("FCENTERID1");
					String centerId2 = rs.getString("FCENTERID2");
					String centerId3 = rs.getString("FCENTERID3");
					String centerId4 = rs.getString("FCENTERID4");
					if (StringUtils.isNotEmpty(centerId1)) {
						centerPathId = centerId1;
					}
					
					if (StringUtils.isNotEmpty(centerId2)) {
						centerPathId = centerPathId + "/" + centerId2;
					}
					
					if (StringUtils.isNotEmpty(centerId3)) {
						centerPathId = centerPathId + "/" + centerId3;
					}
					
					if (StringUtils.isNotEmpty(centerId4)) {
						centerPathId = centerPathId + "/" + centerId4;
					}
					
					relationIdToCenterPathIdMap.put(relationId, centerPathId);
				}
				return relationIdToCenterPathIdMap;
            }
		});
	}
	
	/**
	 * 获取分组下面满足搜索等条件的发布物数量
	 */
	public Integer getPublishInfosCountByPath(List<String> pathIds, 
			String searchText, String filterType) 
					throws AbstractIntegratedException, SQLException {
		// Filter "SQUARE" yields zero without a query, as does a null or empty path list.
		if (pathIds == null || pathIds.size() <= 0 || "SQUARE".equals(filterType)) {
			return 0;
		}
		
		// #1 and #2 are text tokens replaced before execution: #1 by the source condition for
		// filterType, #2 by the FPATH IN condition for pathIds.size() values followed by AND.
		String sql = "SELECT COUNT(1) AS PUBLISHCARD_COUNT "
				+ "FROM T_ABI_PUBLISH P WHERE #1 #2 P.FTYPE = '1' ";
		
		sql = fixFilterType(sql, "#1", filterType);
		
		InSqlConditionBuilder inSqlConditionBuilder = 
				new InSqlConditionBuilder(pathIds.size());
		sql = sql.replace("#2",
				inSqlConditionBuilder.build("P.FPATH") + "AND");
		if (StringUtils.isNotEmpty(searchText)) {
			// The LIKE pattern is appended to the caller's pathIds so one array carries every bind
			// in placeholder order; the caller's list grows by one. Unlike the pagination methods,
			// neither side is upper-cased.
			pathIds.add("%" + searchText + "%");
			sql += "AND P.FNAME LIKE ?";
		}
		
		return dbExecutor.query(sql, pathIds.toArray(), new ResultHandler<Integer>() {
			@Override
			public Integer handle(final ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getInt("PUBLISHCARD_COUNT");
				}
				return 0;
			}
		});
	}
	
	/**
	 * 获取分组下面满足搜索等条件的分页发布物
	 */
	public List<PublishVO> loadPublishInfosByPath(List<String> pathIds, 
			String searchText, String filterType, Integer offset, Integer pageSize, String spaceId) 
					throws SQLException, AbstractIntegratedException {
		if (pathIds == null || pathIds.size() <= 0 || "SQUARE".equals(filterType)) {
			return null;
		}

		String sql = "SELECT TOP %s,%s "
                + "P.FID, P.FTYPE, P.FSOURCE, "
                + "P.FNAME, P.FPATH, P.FTAGID, "
                + "P.FCREATORID, P.FCREATETIME "
                + "FROM T_ABI_PUBLISH P "
                + "WHERE #1 #2 P.FTYPE = '1' ";
		// Paging is applied before the tokens are replaced; the tokens contain no format
		// specifiers, so they survive String.format.
		if (offset != null && pageSize != null) {
			sql = String.format(sql, pageSize, offset);
		} else {
			sql = sql.replace("TOP %s,%s", "");
		}
		sql = fixFilterType(sql, "#1", filterType);

		InSqlConditionBuilder inSqlConditionBuilder = 
			new InSqlConditionBuilder(pathIds.size());
		sql = sql.replace("#2",
				inSqlConditionBuilder.build("P.FPATH") + "AND");
		
		// Bind order follows the text: path ids, optional LIKE pattern, optional space id, all
		// appended to the caller's list.
		if (StringUtils.isNotEmpty(searchText)) {
			pathIds.add("%" + searchText + "%");
			sql += "AND P.FNAME LIKE ? ";
		}
		
		// 个人空间, 还是协作空间
		if (spaceId != null) {
			sql += " AND P.FSPACEID = ? ";
			pathIds.add(spaceId);
		}
		
		sql += "ORDER BY P.FCREATETIME DESC";
		
		List<PublishVO> publishVOs =  dbExecutor.query(sql, pathIds.toArray(), 
			new ResultHandler<List<PublishVO>>() {
				@Override
				public List<PublishVO> handle(final ResultSet rs) throws SQLException {
					List<PublishVO> publishVOs = new ArrayList<PublishVO>(20);
					// Creator ids are parsed to Long for the user lookup, so FCREATORID must hold
					// a decimal number or NumberFormatException is thrown.
					List<Long> userIds = new ArrayList<Long>(20);
					while (rs.next()) {
						PublishVO publishVO = new PublishVO();
						publishVO.setId(rs.getString("fid"));
						publishVO.setPublishTargetType(rs.getInt("FTYPE"));
						publishVO.setName(rs.getString("FNAME"));
						publishVO.setPath(rs.getString("FPATH"));
						publishVO.setPublishSourceType(rs.getString("FSOURCE"));
						publishVO.setTagId(rs.getString("FTAGID"));
						publishVO.setCreatorId(rs.getString("FCREATORID"));
						publishVO.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
						//格式化创建时间
						publishVO.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
						userIds.add(Long.parseLong(publishVO.getCreatorId()));	
						publishVOs.add(publishVO);
					}
					
					// Names are filled after all rows are read, so every creator is looked up in
					// one call.
					fixUserNames(userIds, publishVOs);
					return publishVOs;
				}
			});
		
		return publishVOs;
	}
	
	/**
	 * 获取分组下面满足搜索等条件的发布物数量
	 */
	public Map<String, Integer> getPublishCountAggPath(
			String searchText, String filterType) throws AbstractIntegratedException, SQLException {
		// Returns null for "SQUARE", not an empty map.
		if ("SQUARE".equals(filterType)) {
			return null;
		}
		
		// Stays null when there is no search text, since the SQL then has no placeholder.
		Object[] params = null;
		String sql = "SELECT P.FPATH, COUNT(1) AS PUBLISH_COUNT "
                + "FROM T_ABI_PUBLISH P "
                + "WHERE #1 #2 P.FTYPE = '1' "
                + "GROUP BY P.FPATH";
		// Same token scheme as getPublishInfosCountByPath without a folder filter: #2 becomes the
		// name LIKE test or nothing.
		sql = fixFilterType(sql, "#1", filterType);

        if (StringUtils.isNotEmpty(searchText)) {
            sql = sql.replace("#2", " P.FNAME LIKE ? AND ");
            params = new Object[] {"%" + searchText + "%"};
        } else {
        	sql = sql.replace("#2", "");
        }

        return dbExecutor.query(sql, params, new ResultHandler<Map<String, Integer>>() {
            @Override
            public Map<String, Integer> handle(final ResultSet rs) throws SQLException {
                Map<String, Integer> centerCount = new HashMap<String, Integer>(8);
                while (rs.next()) {
                    centerCount.put(rs.getString("FPATH"), rs.getInt("PUBLISH_COUNT"));
                }
                return centerCount;
            }
        });
	}
	
	/**
	 * Looks up all creators in one call; preset creators show the plain name and are flagged
	 * preset, others show "name(username)", e.g. X(x01). Each creator id must be in the returned
	 * map, since its entry is read without a null check.
	 */
	private void fixUserNames(List<Long> userIds, List<PublishVO> publishVOs)
			throws SQLException {
		try {
			Map<String, Map<String, Object>> userAndNameMap = 
					IntegratedHelper.getUserAndName(userIds);
			String presetUserId = IntegratedHelper.getPresetUserId();
			for (PublishVO publishVO : publishVOs) {
				Map<String, Object> UserNameMap = userAndNameMap.get(publishVO.getCreatorId());
				if (presetUserId.equals(publishVO.getCreatorId())) {
					publishVO.setPreset(true);
					publishVO.setCreatorName((String) UserNameMap.get("name"));
				} else {
					publishVO.setCreatorName(UserNameMap.get("name") + "("
							+ UserNameMap.get("username") + ")");
				}
			}
		} catch (IntegratedRuntimeException e) {
			throw new SQLException(e); // rethrow
		}
	}
	
	// 拼接过滤条件SQL
	private String fixFilterType(String sql, String replaceChar, String filterType) {
		// Filter tokens: ALL takes subject, bill and dashboard; ANALYSIS takes subject and bill;
		// DASHBOARD takes dashboard only; null removes the token. Each replacement ends with AND
		// so it chains onto #2 and the FTYPE test.
		if ("ALL".equals(filterType)) {
			sql = sql.replace(replaceChar,"( P.FSOURCE = 'subject' OR " +
                    "P.FSOURCE = 'bill' OR P.FSOURCE = 'dashboard' ) AND ");
		} else if ("ANALYSIS".equals(filterType)) {
			sql = sql.replace(replaceChar," ( P.FSOURCE = 'subject' OR " +
                    "P.FSOURCE = 'bill' ) AND ");
		} else if ("DASHBOARD".equals(filterType)) {
			sql = sql.replace(replaceChar," P.FSOURCE = 'dashboard' AND ");
		} else if (null == filterType) {
			sql = sql.replace(replaceChar, " ");
		}
		return sql;
	}
	
	/**
	 * 根据空间ID删除对应的分组文件夹目录
	 */
	public void deleteCenterGroupBySpaceId(String spaceId) 
			throws AbstractIntegratedException, SQLException {
		// Removes every relation row of the space, all levels at once; name rows in T_ABI_CENTER
		// are kept.
		String sql = "DELETE T_ABI_CENTER_RELATION WHERE FSPACEID =?";
		this.dbExecutor.execute(sql, new Object[]{spaceId});
	}
	
}
