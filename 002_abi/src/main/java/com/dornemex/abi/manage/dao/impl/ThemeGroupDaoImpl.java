/*
 * Stores and reads theme groups, which are named groups kept per space, in a single table through
 * the injected IDBExecutor. Inserts and renames first check that the name is unique within the
 * target space and throw ThemeGroupDuplicateNameException on a clash, then write a row. Reads pass
 * an anonymous ResultHandler to the executor, which maps the result rows to ThemeGroupVO objects.
 * A group counts as preset when a user or space id equals IntegratedHelper.getPresetUserId(), and
 * listPresetThemeGroup selects rows by that id.
 */
package com.dornemex.abi.manage.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.exception.ThemeGroupDuplicateNameException;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 主题分组数据访问对象实现
 */
public class ThemeGroupDaoImpl implements IThemeGroupDao {
	
	public static final String T_ABI_THEME_GROUP = "T_ABI_Theme_Group";
	private IDBExecutor dbExecutor;
	
	/**
	 * 构造器
	 * */
	public ThemeGroupDaoImpl(IDBExecutor dbExecutor){
		this.dbExecutor = dbExecutor;
	}
	
	/** 保存主题分组，空间ID为空时使用用户ID，返回新生成的分组ID */
	@Override 
	public String saveThemeGroup(final ThemeGroupPO themeGroupPO) throws  ThemeGroupDuplicateNameException, AbstractIntegratedException, SQLException {
		String id = themeGroupPO.getThemeGroupID();
		String spaceId = themeGroupPO.getSpaceId();
		// An empty space id falls back to the user id, and that value is used for both the name
		// check and the stored FSPACEID. For example, space "" with user "u1" checks and stores
		// under space "u1".
		if(StringUtils.isEmpty(spaceId)){
			spaceId = themeGroupPO.getUserID();
		}
		if(checkGoupNameExistForSave(spaceId, themeGroupPO.getThemeGroupName())){
			throw new ThemeGroupDuplicateNameException();
		}
		
		String sql = "INSERT INTO "
			+ T_ABI_THEME_GROUP
			+ " (FID, FSPACEID, FName, FUserID, FCreateDate, FModifyDate) VALUES(?,?,?,?,?,?)";
		List<Object> params = new ArrayList<Object>();
		// The id read from the PO is replaced by a new one from the executor, so any id the caller
		// set is ignored; the new id is the return value.
		id = dbExecutor.genStringId(T_ABI_THEME_GROUP);
		params.add(id);
		params.add(spaceId);
		params.add(themeGroupPO.getThemeGroupName());
		params.add(themeGroupPO.getUserID());
		// A null create or update time is replaced with the current time, so both date columns are
		// always filled.
		params.add(themeGroupPO.getCreateTime()!= null ?themeGroupPO.getCreateTime(): new Date());
		params.add( themeGroupPO.getUpdateTime()!= null ?themeGroupPO.getUpdateTime(): new Date());
		dbExecutor.execute(sql, params.toArray());
		return id;
	}

	@Override
	public void updateThemeGroup(ThemeGroupPO themeGroupPO)
			throws ThemeGroupDuplicateNameException,
			AbstractIntegratedException, SQLException {
		String id = themeGroupPO.getThemeGroupID();
		// The check skips this group's own row, so saving a group under its unchanged name passes.
		// Unlike save, an empty space id is not replaced by the user id here.
		if(checkGroupNameExistForUpdate(themeGroupPO.getSpaceId(), themeGroupPO.getThemeGroupName(), id)){
			throw new ThemeGroupDuplicateNameException();
		}
		String sql = "UPDATE "
			+ T_ABI_THEME_GROUP
			+ " SET FName= ?, FModifyDate =?  WHERE FID= ? AND FSPACEID=?";
			List<Object> params = new ArrayList<Object>();
			params.add( themeGroupPO.getThemeGroupName());
			params.add(new Date());
			params.add(themeGroupPO.getThemeGroupID());
			params.add(themeGroupPO.getSpaceId());
			dbExecutor.execute(sql, params.toArray());
	}
	
	@Override
	public void updateThemeGroupForOrder(ThemeGroupPO themeGroupPO)
			throws AbstractIntegratedException, SQLException {
			List<Object> params = new ArrayList<Object>();
			String sql = "UPDATE "
				+ T_ABI_THEME_GROUP
				+ " SET FOrderID = ?, FModifyDate =?  WHERE FID= ? AND FSPACEID=?";
			// Only the order value and modify date are written, so no name check is needed here.
			params.add(Integer.valueOf(themeGroupPO.getOrderID()));
			params.add(new Date());
			params.add(themeGroupPO.getThemeGroupID());
			params.add(themeGroupPO.getSpaceId());		
		dbExecutor.execute(sql, params.toArray());
		
	}

	@Override
	public void deleteThemeGroup(String spaceId, String groupId) throws AbstractIntegratedException, SQLException {
		// Both the space and the id must match; when no row matches, nothing is deleted and
		// nothing is thrown.
		String sql = "DELETE FROM " + T_ABI_THEME_GROUP + " WHERE FSPACEID = ? AND FID= ?";
		this.dbExecutor.execute(sql, new Object[] { spaceId, groupId });
	}

	@Override
	public List<ThemeGroupVO> listThemeGroup(String spaceId)
			throws AbstractIntegratedException, SQLException {
		final String sql = "SELECT FID, FSPACEID, FName, FOrderID, FCreateDate, FModifyDate, FUserID FROM "
				+ T_ABI_THEME_GROUP 
				+ " WHERE FSPACEID = ? ORDER BY FOrderID DESC, FCreateDate";
		return dbExecutor.query(sql, new Object[] { spaceId },
				new ResultHandler<List<ThemeGroupVO>>() {

					@Override
					public List<ThemeGroupVO> handle(ResultSet rs) throws SQLException {
						List<ThemeGroupVO> voList = new ArrayList<ThemeGroupVO>(10);
				
							ThemeGroupVO vo;
							while (rs.next()) {
								vo = new ThemeGroupVO();
								vo.setThemeGroupID(rs.getString("FID"));
								vo.setThemeGroupName(rs.getString("FName"));
								// JDBC getInt returns 0 for a NULL FOrderID.
								vo.setOrderID(rs.getInt("FOrderID"));
								// Preset means the row's creator is the preset user; a null
								// FUserID gives false, because equals is called on the preset id.
								vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
								vo.setSpaceId(rs.getString("FSPACEID"));
								voList.add(vo);
							}
				
						return voList;
					}
				});
	}
	
	@Override	
	public List<ThemeGroupVO> listPresetThemeGroup() throws AbstractIntegratedException, SQLException {
		final String sql = "SELECT FID, FName, FOrderID, FCreateDate, FModifyDate FROM "
				+ T_ABI_THEME_GROUP
				+ " WHERE FUserID = ? ORDER BY FName";
		// Rows are selected by creator rather than by space, so preset groups from every space are
		// returned, sorted by name.
		return dbExecutor.query(sql, new Object[] { IntegratedHelper.getPresetUserId() },
				new ResultHandler<List<ThemeGroupVO>>() {

					@Override
					public List<ThemeGroupVO> handle(ResultSet rs) throws SQLException {
						List<ThemeGroupVO> voList = new ArrayList<ThemeGroupVO>(10);
				
							ThemeGroupVO vo;
							while (rs.next()) {
								vo = new ThemeGroupVO();
								vo.setThemeGroupID(rs.getString("FID"));
								vo.setThemeGroupName(rs.getString("FName"));
								vo.setOrderID(rs.getInt("FOrderID"));
								// Every row matched the preset user id in the WHERE clause, so the
								// flag is set to true without reading FUserID.
								vo.setPreset(true);
								voList.add(vo);
							}
				
						return voList;
					}
				});
	}	

	@Override
	public ThemeGroupVO loadThemeGroupByGroupId(String groupId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FName, FCreateDate, FModifyDate, FSPACEID FROM " +T_ABI_THEME_GROUP+ " WHERE FID = ?";
		return dbExecutor.query(sql, new Object[] { groupId }, new ResultHandler<ThemeGroupVO>() {

			@Override
			public ThemeGroupVO handle(ResultSet rs) throws SQLException {
				// Only the first row is mapped; when no row matches, the result is null.
				if (rs.next()) {
					ThemeGroupVO vo = new ThemeGroupVO();
					vo.setThemeGroupID(rs.getString("FID"));
					vo.setThemeGroupName(rs.getString("FName"));
					vo.setSpaceId(rs.getString("FSPACEID"));
					return vo;
				} else {
					return null;
				}
			}

		});
	}

	@Override
	public List<ThemeGroupVO> loadThemeGroupByGroupIds(List<String> groupIds) throws AbstractIntegratedException,
			SQLException {
		// Empty input returns an empty immutable list without querying, so no IN condition is
		// built with zero placeholders.
		if (CollectionUtils.isEmpty(groupIds)) {
			return Collections.emptyList();
		}
		
		final int size = groupIds.size();
		// The builder gets the id count so its placeholders line up with the ids bound in list
		// order below. Ids with no row are left out of the result, and the row order comes from
		// the database.
		InSqlConditionBuilder builder = new InSqlConditionBuilder(size);
		String sql = "SELECT FID, FName, FCreateDate, FModifyDate, FSPACEID FROM " +T_ABI_THEME_GROUP+ " WHERE "+ builder.build("FID");
		return dbExecutor.query(sql, groupIds.toArray(), new ResultHandler<List<ThemeGroupVO>>() {
			
			@Override
			public List<ThemeGroupVO> handle(ResultSet rs) throws SQLException {
				List<ThemeGroupVO> result = new ArrayList<ThemeGroupVO>(size);
				while (rs.next()) {
					ThemeGroupVO vo = new ThemeGroupVO();
					vo.setThemeGroupID(rs.getString("FID"));
					vo.setThemeGroupName(rs.getString("FName"));
					vo.setSpaceId(rs.getString("FSPACEID"));
					result.add(vo);
				}
				return result;
			}
		});
	}

	@Override
	public ThemeGroupVO loadSpaceThemeGroupByGroupId(String spacId, String groupID)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FName, FCreateDate, FModifyDate, FSPACEID FROM " +T_ABI_THEME_GROUP+ " WHERE FSPACEID = ? AND FID = ?";
		return dbExecutor.query(sql, new Object[] { spacId, groupID }, new ResultHandler<ThemeGroupVO>() {

			@Override
			public ThemeGroupVO handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					ThemeGroupVO vo = new ThemeGroupVO();
					vo.setThemeGroupID(rs.getString("FID"));
					vo.setThemeGroupName(rs.getString("FName"));
					// The preset flag compares the requested space id, not the row's creator, with
					// the preset user id.
					vo.setPreset(IntegratedHelper.getPresetUserId().equals(spacId));
					vo.setSpaceId(rs.getString("FSPACEID"));
					return vo;
				} else {
					return null;
				}
			}

		});
	}

	@Override
	public ThemeGroupVO loadThemeGroupByGroupName(String spaceId,
			String themeGroupName) throws AbstractIntegratedException,
			SQLException {
		String sql = "SELECT FName, FID, FSPACEID FROM " +T_ABI_THEME_GROUP+ " WHERE FSPACEID = ? AND FName = ?";
		return dbExecutor.query(sql, new Object[] { spaceId, themeGroupName }, new ResultHandler<ThemeGroupVO>() {

			@Override
			public ThemeGroupVO handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					ThemeGroupVO vo = new ThemeGroupVO();
					// The name is not set on this VO; callers receive only the id, the preset flag
					// and the space.
					vo.setThemeGroupID(rs.getString("FID"));
					vo.setPreset(IntegratedHelper.getPresetUserId().equals(spaceId));
					vo.setSpaceId(rs.getString("FSPACEID"));
					return vo;
				} else {
					return null;
				}
			}

		});
	}
	
	/**
	 * 检验主题分组名是否存在
	 * 	save时：检验分组名在此空间里唯一性
	 * @param 
	 * 	name 主题分组名
	 * @return 存在返回 true，否则返回 false
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	@Override
	public boolean checkGoupNameExistForSave(String spaceId, final String name) throws AbstractIntegratedException,
		SQLException{
		String sql = "SELECT FName, FID FROM "+ T_ABI_THEME_GROUP + " WHERE FSPACEID = ? AND FName = ?";
		return dbExecutor.query(sql, new Object[]{spaceId, name}, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				// True when at least one group in the space already has this name.
				return rs.next();
			}
		});
	}
	
	/**
	 * 检验主题分组名是否存在
	 * 	update时：检验分组名在此空间里唯一性
	 * @param 
	 * 	name 主题分组名
	 * @return 存在返回 true，否则返回 false
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	private boolean checkGroupNameExistForUpdate(String spaceId, final String name, final String groupId) throws AbstractIntegratedException,
		SQLException{
		// FID != ? excludes the group being updated. For example, renaming group "g1" to "A" when
		// only "g1" is named "A" finds no row and returns false.
		String sql = "SELECT FName, FID FROM "+ T_ABI_THEME_GROUP + " WHERE FSPACEID = ? AND FName = ? and FID != ?";
		return dbExecutor.query(sql, new Object[]{spaceId, name, groupId}, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}
		});
	}
	
	@Override
	public void deleteThemeGroupBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
		// Removes every group in the space in one statement; the table name is written directly
		// here instead of using the constant.
		final String sql = "DELETE FROM T_ABI_THEME_GROUP WHERE FSPACEID = ?";
		dbExecutor.execute(sql, new Object[]{spaceId});
	}

}
