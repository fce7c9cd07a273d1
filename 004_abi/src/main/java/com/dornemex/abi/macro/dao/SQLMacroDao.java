/*
 * Reads and writes the SQL part of a macro in T_ABI_SQL_MACRO, where each row is tied to a macro
 * by FMACROID and holds an SQL type and the SQL text as bytes. Every statement runs through the
 * IDBExecutor given to the constructor. Each load passes an anonymous ResultHandler that maps the
 * result set to SQLMacroPO objects. The loads left-join T_ABI_DBINFO_REF and T_ABI_DBINFO, so a
 * macro's linked database connection comes back as a DBConnectionPO when one exists. In writes,
 * the PO's fid is used as the macro id (FMACROID), not as the row's own FID.
 */
package com.dornemex.abi.macro.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.po.SQLMacroPO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SQLMacroDao {

	private IDBExecutor dbExecutor;

	public SQLMacroDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Inserts one row with a fresh random UUID as its own FID and returns that UUID, while
	 * sqlMacro.getFid() goes into FMACROID. getContent() must not be null, because its length is
	 * read so the whole byte array is bound.
	 */
	public String saveSQLMacro(SQLMacroPO sqlMacro) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_SQL_MACRO (FID, FMACROID, FSQLTYPE, FSQL) VALUES (?,?,?,?) ";
		Object[] params = new Object[4];
		String fId = UUID.randomUUID().toString();
		int i = 0;
		params[i++] = fId;
		params[i++] = sqlMacro.getFid();
		params[i++] = sqlMacro.getSQLType();
		params[i++] = dbExecutor
				.createSqlParameterBytes(sqlMacro.getContent(), 0, sqlMacro.getContent().length);
		dbExecutor.execute(sql, params);
		return fId;
	}

	/**
	 * Rewrites type and SQL of every row whose FMACROID equals sqlMacro.getFid(), so a macro with
	 * no row is left unchanged. Parameters follow the placeholder order, which puts the macro id
	 * last.
	 */
	public void updateSQLMacro(SQLMacroPO sqlMacro) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_SQL_MACRO SET FSQLTYPE=?, FSQL=? WHERE FMACROID=? ";
		Object[] params = new Object[3];
		int i = 0;
		params[i++] = sqlMacro.getSQLType();
		params[i++] = dbExecutor
				.createSqlParameterBytes(sqlMacro.getContent(), 0, sqlMacro.getContent().length);
		params[i++] = sqlMacro.getFid();
		dbExecutor.execute(sql, params);
	}

	public void deleteSQLMacroByMacroId(String macroId) throws AbstractIntegratedException, SQLException {
		dbExecutor.execute("DELETE FROM T_ABI_SQL_MACRO WHERE FMACROID=? ", new Object[] { macroId });
	}

	/**
	 * Builds one single-value parameter row per id, in list order, and runs the delete as one
	 * batch; ids with no rows delete nothing.
	 */
	public void deleteSQLMacrosByMacroIds(List<String> macroIds) throws AbstractIntegratedException, SQLException {
		List<Object[]> params = new ArrayList<>(macroIds.size());
		for (String macroId : macroIds) {
			params.add(new Object[] { macroId });
		}
		dbExecutor.executeBatch("DELETE FROM T_ABI_SQL_MACRO WHERE FMACROID=? ", params);
	}

	/**
	 * Finds the macro by FUID in T_ABI_MACRO and fills only uid, modifier id and the linked
	 * connection; SQL type and content are not read. Returns null when no macro has that uid.
	 */
	public SQLMacroPO loadSQLMacroByUid(String uid) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT M.FUID, M.FMODIFIERID, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME FROM "
				+ "(T_ABI_MACRO M LEFT JOIN T_ABI_DBINFO_REF DR ON M.FID = DR.FFROMID)"
				+ " LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID WHERE M.FUID = ? ";
		Object[] objects = new Object[1];
		objects[0] = uid;
		return dbExecutor.query(sql, objects, new ResultHandler<SQLMacroPO>() {
			@Override
			public SQLMacroPO handle(ResultSet rs) throws SQLException {
				// Only the first row is mapped, so if the macro has several connection references
				// the rest are ignored.
				if (rs.next()) {
					SQLMacroPO macro = new SQLMacroPO();
					macro.setUid(rs.getString("FUID"));
					macro.setModifierId(rs.getString("FMODIFIERID"));
					String dbInfoFid = rs.getString("FDBINFOFID");
					// A left join with no matching reference yields null in every D column, so a
					// null FDBINFOFID means no connection and dbInfo stays unset.
					if (dbInfoFid != null) {
						DBConnectionPO dbInfo = new DBConnectionPO();
						dbInfo.setId(rs.getString("FDBINFOFID"));
						dbInfo.setName(rs.getString("FDBNAME"));
						dbInfo.setDbSourceType(rs.getInt("FDBSOURCETYPE"));
						dbInfo.setContent(rs.getBytes("FCONTENT"));
						macro.setDBInfo(dbInfo);
					}
					return macro;
				}
				return null;
			}
		});
	}

	/**
	 * Reads by FMACROID and fills SQL type, SQL bytes and connection, but not fid or uid; returns
	 * null when no row matches.
	 */
	public SQLMacroPO loadSQLMacroInfo(String macroId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT S.FMACROID, S.FSQLTYPE, S.FSQL, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME FROM "
				+ "(T_ABI_SQL_MACRO S LEFT JOIN T_ABI_DBINFO_REF DR ON S.FMACROID = DR.FFROMID)"
				+ " LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID WHERE S.FMACROID=? ";
		return dbExecutor.query(sql, new Object[] { macroId }, new ResultHandler<SQLMacroPO>() {
			@Override
			public SQLMacroPO handle(ResultSet rs) throws SQLException {
				SQLMacroPO macro = null;
				if (rs.next()) {
					macro = new SQLMacroPO();
					String dbInfoFid = rs.getString("FDBINFOFID");
					if (dbInfoFid != null) {
						DBConnectionPO dbInfo = new DBConnectionPO();
						dbInfo.setId(rs.getString("FDBINFOFID"));
						dbInfo.setName(rs.getString("FDBNAME"));
						dbInfo.setDbSourceType(rs.getInt("FDBSOURCETYPE"));
						dbInfo.setContent(rs.getBytes("FCONTENT"));
						macro.setDBInfo(dbInfo);
					}
					macro.setSQLType(rs.getInt("FSQLTYPE"));
					macro.setContent(rs.getBytes("FSQL"));
				}
				return macro;
			}
		});
	}

	/**
	 * Returns null rather than an empty list when CollectionUtils.isEmpty reports the id list
	 * empty. Otherwise one query with an IN list covers all ids, e.g. three ids give three values
	 * bound in list order.
	 */
	public List<SQLMacroPO> loadSQLMacros(List<String> macroIds) throws AbstractIntegratedException, SQLException {
		if (CollectionUtils.isEmpty(macroIds)) {
			return null;
		}
		int size = macroIds.size();
		String sql = "SELECT S.FMACROID, S.FSQLTYPE, S.FSQL, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME FROM "
				+ "(T_ABI_SQL_MACRO S LEFT JOIN T_ABI_DBINFO_REF DR ON S.FMACROID = DR.FFROMID)"
				+ " LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID WHERE S.FMACROID IN ";
		sql = SqlUtil.appendInCondition(sql, size);
		Object[] params = new Object[size];
		for (int i = 0; i < size; i++) {
			params[i] = macroIds.get(i);
		}
		return dbExecutor.query(sql, params, new ResultHandler<List<SQLMacroPO>>() {
			@Override
			public List<SQLMacroPO> handle(ResultSet rs) throws SQLException {
				// Each joined row becomes its own PO. A macro with two connection references
				// therefore appears twice, ids with no SQL row give no entry, and order is
				// whatever the database returns.
				List<SQLMacroPO> sqlMacroPOS = new ArrayList<>(rs.getRow());
				while (rs.next()) {
					SQLMacroPO sqlMacroPO = new SQLMacroPO();
					String dbInfoFid = rs.getString("FDBINFOFID");
					if (dbInfoFid != null) {
						DBConnectionPO dbInfo = new DBConnectionPO();
						dbInfo.setId(rs.getString("FDBINFOFID"));
						dbInfo.setName(rs.getString("FDBNAME"));
						dbInfo.setDbSourceType(rs.getInt("FDBSOURCETYPE"));
						dbInfo.setContent(rs.getBytes("FCONTENT"));
						sqlMacroPO.setDBInfo(dbInfo);
					}
					sqlMacroPO.setFid(rs.getString("FMACROID"));
					sqlMacroPO.setSQLType(rs.getInt("FSQLTYPE"));
					sqlMacroPO.setContent(rs.getBytes("FSQL"));

					sqlMacroPOS.add(sqlMacroPO);
				}
				return sqlMacroPOS;
			}
		});
	}

	/**
	 * Loads the base macro by FID with left joins, so a macro with no T_ABI_SQL_MACRO row is still
	 * returned, with null SQL bytes and SQL type 0, since ResultSet.getInt gives 0 for SQL NULL.
	 */
	public SQLMacroPO loadMacro(String macroId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FMODIFIERID, S.FSQLTYPE, S.FSQL, "
				+ "D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME FROM "
				+ "((T_ABI_MACRO M LEFT JOIN T_ABI_SQL_MACRO S ON M.FID = S.FMACROID) "
				+ "LEFT JOIN T_ABI_DBINFO_REF DR ON M.FID = DR.FFROMID)"
				+ " LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID WHERE M.FID=? ";
		return dbExecutor.query(sql, new Object[] { macroId }, new ResultHandler<SQLMacroPO>() {
			@Override
			public SQLMacroPO handle(ResultSet rs) throws SQLException {
				SQLMacroPO macro = null;
				if (rs.next()) {
					macro = new SQLMacroPO();
					macro.setFid(rs.getString("FID"));
					macro.setUid(rs.getString("FUID"));
					macro.setName(rs.getString("FNAME"));
					macro.setDesc(rs.getString("FDESC"));
					macro.setType(MacroType.fromPersistent(rs.getInt("FTYPE")));
					// Multi-valued is true only when FMULTIVALUED is exactly "1"; the column must
					// not be null, since equals is called on it.
					macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1"));
					macro.setCreatorId(rs.getString("FCREATORID"));
					macro.setModifierId(rs.getString("FMODIFIERID"));
					String dbInfoFid = rs.getString("FDBINFOFID");
					if (dbInfoFid != null) {
						DBConnectionPO dbInfo = new DBConnectionPO();
						dbInfo.setId(rs.getString("FDBINFOFID"));
						dbInfo.setName(rs.getString("FDBNAME"));
						dbInfo.setDbSourceType(rs.getInt("FDBSOURCETYPE"));
						dbInfo.setContent(rs.getBytes("FCONTENT"));
						macro.setDBInfo(dbInfo);
					}
					macro.setSQLType(rs.getInt("FSQLTYPE"));
					macro.setContent(rs.getBytes("FSQL"));
				}
				return macro;
			}
		});
	}
}
