/*
 * Reads and writes sharing records for database connections. These are per-viewer rows in
 * T_ABI_PERM_DBINFO keyed by FDBINFOID, plus the FSHARED flag in T_ABI_DBINFO, which marks a
 * connection as shared with everyone. Every statement goes through the injected IDBExecutor, and
 * reads turn rows into DBPermissionInfo objects through anonymous ResultHandler callbacks. Both
 * saveOrUpdate variants first delete all per-viewer rows of the connection, then either insert a
 * new list or set the flag.
 */
package com.dornemex.abi.dbmanage.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.model.DBPermissionInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no state beyond the executor, so one instance can serve any number of calls; the DAO
 * itself opens no connection and commits nothing.
 */
public class DBPermissionDao {

	private IDBExecutor dbExecutor;
	
	public DBPermissionDao(IDBExecutor dbExecutor)
	{
		this.dbExecutor=dbExecutor;
	}
	/**
	 * 删除共享
	 * 
	 * @param infoId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	
	public void deleteDBPermission(String infoId) throws AbstractIntegratedException,SQLException
	{
		Object[] params=new Object[1];
		// The one value is bound to the single placeholder inside IN (?), so only rows whose
		// FDBINFOID equals infoId go, e.g. "a1" removes every sharing row of connection a1, not a
		// row whose FID is a1.
		params[0]=infoId;
		
		String sqlDelPermission="DELETE FROM T_ABI_PERM_DBINFO WHERE FDBINFOID in (?)";
		dbExecutor.execute(sqlDelPermission, params);
	}
	
	/**
	 * 批量保存共享信息，跳过ID为空的记录
	 * @param permInfos
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	
	public void insertDBPermissionInfo(List<DBPermissionInfo> permInfos) throws AbstractIntegratedException,
	SQLException
{

		String sqlInsert = "INSERT INTO T_ABI_PERM_DBINFO (FID,FDBINFOID,FVIEWERID,FTYPE,FCREATORID,FCREATETIME) VALUES(?,?,?,?,?,?)";
		
		Object[] params = null;
		DBPermissionInfo permInfo = null;

		Iterator<DBPermissionInfo> iter = permInfos.iterator();
		List<Object[]> listParam = new ArrayList<Object[]>(10);
		while (iter.hasNext()) 
		{
			permInfo = iter.next();
			String perInfoId = permInfo.getId();
			// Records whose id is null or only whitespace are dropped silently, e.g. ids "p1", " "
			// and null yield a single parameter row.
			if (perInfoId == null || "".equals(perInfoId.trim())) 
			{
				continue;
			}
			
			// A fresh array per record is needed because the batch list keeps references; reusing
			// one array would give every batch row the last record's values.
			params = new Object[6];

			// Order must match the column list of sqlInsert; FDBINFOID comes from each record, not
			// from any caller argument.
			params[0] = permInfo.getId();
			params[1] = permInfo.getDbinfoId();
			params[2] = permInfo.getViewerId();
			params[3] = permInfo.getType();
			params[4] = permInfo.getCreatorId();
			params[5] = permInfo.getCreateTime();
			listParam.add(params);
		}
		
		// Still called when every record was skipped, in which case listParam is empty.
		dbExecutor.executeBatch(sqlInsert, listParam);
	}
	
	/**
	 * Returns every sharing row of one connection in the order the database yields them, or an
	 * empty list when there are none.
	 */
	public List<DBPermissionInfo> loadDBPermissionInfo(final String dbinfoId) throws AbstractIntegratedException,
			SQLException 
	{
		String sql = "SELECT FID,FDBINFOID,FVIEWERID,FTYPE,FCREATORID,FCREATETIME FROM T_ABI_PERM_DBINFO WHERE FDBINFOID = ?";
		Object[] params = new Object[1];
		params[0] = dbinfoId;

		return dbExecutor.query(sql, params, new ResultHandler<List<DBPermissionInfo>>() {
			@Override
			public List<DBPermissionInfo> handle(ResultSet rs) throws SQLException 
			{
				List<DBPermissionInfo> result = new ArrayList<DBPermissionInfo>(10);
				while (rs.next()) 
				{
					DBPermissionInfo permissionInfo = new DBPermissionInfo();
					// Taken from the argument instead of the FDBINFOID column, which the WHERE
					// clause makes equal to it.
					permissionInfo.setDbinfoId(dbinfoId);
					permissionInfo.setId(rs.getString("FID"));
					// Per JDBC, getInt returns 0 when FTYPE is SQL NULL.
					permissionInfo.setType(rs.getInt("FTYPE"));
					permissionInfo.setViewerId(rs.getString("FVIEWERID"));
					permissionInfo.setCreatorId(rs.getString("FCREATORID"));
					permissionInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					result.add(permissionInfo);
				}
				return result;
			}
		});
		
	}
		
	/**
	 * 判断数据源是否全权共享
	 * @param dbinfoId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Boolean isSharedAll(String dbinfoId) throws AbstractIntegratedException,
		SQLException 
	{
		String sql = "SELECT FSHARED FROM T_ABI_DBINFO WHERE FID = ?";
		
		Object[] params = new Object[1];
		params[0] = dbinfoId;

		return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException 
			{
				// Only the first row is read; a connection id with no row counts as not shared.
				if (rs.next()) 
				{
					String fshared = rs.getString("FSHARED");
					// Any FSHARED other than exactly "1", including NULL, "0" or " 1", gives
					// false.
					return "1".equals(fshared) ? true : false;
				}
				
				return false;
			}
		});
    }
	
	
	/**
	 * Fetches sharing rows for many connections in one query and groups them by FDBINFOID;
	 * connections without rows get no map entry.
	 */
	public Map<String,List<DBPermissionInfo> > loadDBPermissionInfo(List<String> ids) throws AbstractIntegratedException,
	SQLException 
	{
		String sqlInQuestion = "null";
		// A null or empty id list skips the database entirely and reaches the empty map at the
		// end, so the initial "null" text is never used in SQL.
		if(ids != null && ids.size() > 0)
		{
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			// One placeholder per id, e.g. three ids give "?,?,?", so ids.toArray() binds
			// positionally and no id text enters the SQL.
			for(int i = 1; i < ids.size(); i++)
			{
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
			String sql = "SELECT FID,FDBINFOID,FVIEWERID,FTYPE,FCREATORID,FCREATETIME FROM T_ABI_PERM_DBINFO WHERE FDBINFOID IN ("+sqlInQuestion+")";
			
			return dbExecutor.query(sql, ids.toArray(), new ResultHandler<Map<String,List<DBPermissionInfo>>>() {
				@Override
				public Map<String,List<DBPermissionInfo> > handle(ResultSet rs) throws SQLException 
				{
					Map<String,List<DBPermissionInfo> > map = new HashMap<String,List<DBPermissionInfo>>(10);
					while (rs.next()) 
					{
						DBPermissionInfo permissionInfo = new DBPermissionInfo();
						permissionInfo.setId(rs.getString("FID"));
						String fdbinfoId = rs.getString("FDBINFOID");
						permissionInfo.setDbinfoId(fdbinfoId);
						permissionInfo.setType(rs.getInt("FTYPE"));
						permissionInfo.setViewerId(rs.getString("FVIEWERID"));
						permissionInfo.setCreatorId(rs.getString("FCREATORID"));
						permissionInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
						// The first row of a connection creates its list; later rows append to
						// that same list, so putting it back again changes nothing.
						List<DBPermissionInfo> list = map.get(fdbinfoId);
						if(list == null)
						{
							list = new ArrayList<DBPermissionInfo>();
						}
						list.add(permissionInfo);
						map.put(fdbinfoId, list);
					}
					return map;
				}
			});
		}
		return new HashMap<String,List<DBPermissionInfo> >(16);
	}
	
	
	/**
	 * Replaces the per-viewer sharing of a connection by deleting all its rows, then inserting
	 * permInfos; FSHARED is left as it was. Inserted rows carry each record's own dbinfoId, so
	 * callers must set it to dbInfoId for the new rows to belong to that connection.
	 */
	public void saveOrUpdateDBPermissionInfo(String dbInfoId, List<DBPermissionInfo> permInfos) 
			throws AbstractIntegratedException, SQLException 
		{
		String sqlDelete = "DELETE FROM T_ABI_PERM_DBINFO WHERE FDBINFOID=?";
		dbExecutor.execute(sqlDelete, new Object[]{dbInfoId});
		
		// A null or empty list leaves the connection with no per-viewer rows at all.
		if(permInfos != null && !permInfos.isEmpty())
		{
		  insertDBPermissionInfo(permInfos);
		}
	}

	/**
	 * 全权共享需要对<code>T_ABI_DBINFO</code>表进行相应的修改。
	 * @param dbInfoId
	 * @param authToAll
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void saveOrUpdateDBPermissionInfo(String dbInfoId, char authToAll)
			throws AbstractIntegratedException, SQLException {
		// 先删除
		String sqlDelete = "DELETE FROM T_ABI_PERM_DBINFO WHERE FDBINFOID=?";
		// Per-viewer rows are cleared before the flag is written, so the connection is then
		// governed only by FSHARED, which isSharedAll compares with "1".
		dbExecutor.execute(sqlDelete, new Object[] { dbInfoId });

		// 然后更新共享标志
		String sql = "UPDATE T_ABI_DBINFO SET FSHARED = ? WHERE FID = ?";
		Object[] params = new Object[2];
		// The char is passed boxed as a Character; the statement text is the same as
		// SQLConstant.UPDATE_DBCONNECTION_PERM.
		params[0] = authToAll;
		params[1] = dbInfoId;
		dbExecutor.execute(sql, params);
	}

}
