/*
 * Stores and reads database connection definitions in T_ABI_DBINFO and the records that point at
 * them in T_ABI_DBINFO_REF, with one lookup into T_ABI_M_EXISTING_SRC_REF. Every method builds a
 * fixed SQL string with positional placeholders and passes it to the shared IDBExecutor. The order
 * of values in each parameter array must match the order of the placeholders. Query results are
 * mapped row by row into DBConnectionPO or DBRefInfo inside an anonymous ResultHandler. Single-row
 * lookups return null when nothing matches, and list lookups return an empty list.
 */
package com.dornemex.abi.dbmanage.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.dbmanage.model.DBRefInfo;
import com.dornemex.abi.dbmanage.model.RefFromType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps no state of its own beyond the executor, so one instance can serve any number of calls as
 * long as the executor allows it.
 */
public class DBConnectionDao {
	/**
	 * Runs all SQL for this class and builds the binary parameter for FCONTENT. It is set once in
	 * the constructor.
	 */
	private IDBExecutor dbExecutor;

	public DBConnectionDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Inserts one connection row and returns the FID that was written, which is either the
	 * caller's id or a newly generated one. The ten parameters are filled in the same order as the
	 * column list, using a running index.
	 */
	public String saveDBConnection(final DBConnectionPO dbConnection)
			throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_DBINFO (FID, FNAME, FCREATORID, FCONTENT, FDBSOURCETYPE, "
				+ "FCREATETIME, FMODIFIERID, FMODIFYTIME, FHASHCODE, FSHARED) VALUES (?,?,?,?,?,?,?,?,?,?)";
		Object[] params = new Object[10];
		String fId = dbConnection.getId();
		// If the caller gave no id, a random UUID becomes the key, so callers that need the stored
		// key must use the return value.
		if (fId == null) {
			fId = UUID.randomUUID().toString();
		}
		byte[] dbSourceBytes = dbConnection.getContent();
		int i = 0;
		params[i++] = fId;
		params[i++] = dbConnection.getName();
		params[i++] = dbConnection.getCreatorId();
		// Passes the whole content array, from offset 0 for its full length, as a binary parameter
		// built by the executor instead of the raw byte array.
		params[i++] = dbExecutor.createSqlParameterBytes(dbSourceBytes, 0,
				dbSourceBytes.length);
		params[i++] = dbConnection.getDbSourceType();

		// 如果创建时间和修改时间为空，则设成当前时间
		params[i++] = dbConnection.getCreateTime() == null ? new Date()
				: dbConnection.getCreateTime();
		params[i++] = dbConnection.getModifierId();
		params[i++] = dbConnection.getModifyTime() == null ? new Date()
				: dbConnection.getModifyTime();
		params[i++] = dbConnection.getDBHashCode();
		// Stores the shared flag as the character '1' or '0'. The readers below treat only the
		// string "1" as shared.
		params[i++] = dbConnection.isShared() ? '1' : '0';
		dbExecutor.execute(sql, params);
		return fId;
	}

	/**
	 * Returns every connection with no permission filter, newest creation time first. The hash
	 * code column is not selected, so the returned objects carry no hash code.
	 */
	public List<DBConnectionPO> loadDBConnWithBizMeta()
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FSHARED "
				+ "FROM T_ABI_DBINFO ORDER BY FCREATETIME desc";
		return dbExecutor.query(sql, new Object[] {},
				new ResultHandler<List<DBConnectionPO>>() {
					@Override
					public List<DBConnectionPO> handle(ResultSet rs)
							throws SQLException {
						List<DBConnectionPO> dbConnections = new ArrayList<DBConnectionPO>(
								10);
						while (rs.next()) {
							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(rs.getString("FID"));
							dbConnection.setName(rs.getString("FNAME"));
							dbConnection.setContent(rs.getBytes("FCONTENT"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							dbConnection.setCreatorId(rs.getString("FCREATORID"));
							dbConnection.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbConnection.setModifierId(rs.getString("FMODIFIERID"));
							dbConnection.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
							// Any FSHARED value other than "1" maps to false.
							boolean bShared = rs.getString("FSHARED").equals(
									"1") ? true : false;
							dbConnection.setShared(bShared);
							dbConnections.add(dbConnection);
						}
						return dbConnections;
					}
				});

	}

	/**
	 * Loads only the id and source type of every row, for callers that need the full id set
	 * without pulling the FCONTENT blobs.
	 */
	public List<DBConnectionPO> loadAllConnIdsWithBizMeta()
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FDBSOURCETYPE FROM T_ABI_DBINFO";
		return dbExecutor.query(sql, new Object[] {},
				new ResultHandler<List<DBConnectionPO>>() {
					@Override
					public List<DBConnectionPO> handle(ResultSet rs)
							throws SQLException {
						List<DBConnectionPO> dbConnectionPOS = new ArrayList<DBConnectionPO>(
								16);
						while (rs.next()) {
							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(rs.getString("FID"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							dbConnectionPOS.add(dbConnection);
						}
						return dbConnectionPOS;
					}
				});
	}

	/**
	 * Returns the connections that a user may see, either through grants made directly to the user
	 * (FTYPE '0') or through grants to any of the given roles (FTYPE '1'). Rows are merged by FID,
	 * so a connection reachable both ways appears only once.
	 */
	public List<DBConnectionPO> loadPermDBConnections(String userId,
			Set<String> roleId) throws AbstractIntegratedException, SQLException {

		Object[] params = { userId };
		// The string "null" marks that no role list was built. The check before the role query is
		// appended relies on this value.
		String sqlInQuestion = "null";
		if (roleId != null && roleId.size() > 0) {
			StringBuilder sqlInQuestionBuilder = new StringBuilder();
			sqlInQuestionBuilder.append("?");
			// Builds one placeholder per role. For example, three roles give "?,?,?" and the
			// first-character-plus-loop form avoids a trailing comma.
			for (int i = 1; i < roleId.size(); i++) {
				sqlInQuestionBuilder.append(",?");
			}
			sqlInQuestion = sqlInQuestionBuilder.toString();
		}
		String sql = "SELECT INFO.FID, "
				+ "      INFO.FNAME, "
				+ "      INFO.FCONTENT, "
				+ "      INFO.FDBSOURCETYPE, "
				+ "      INFO.FCREATORID, "
				+ "      INFO.FCREATETIME, "
				+ "      INFO.FMODIFIERID, "
				+ "      INFO.FMODIFYTIME, "
				+ "      INFO.FSHARED FROM T_ABI_DBINFO INFO "
				+ "         LEFT JOIN T_ABI_PERM_DBINFO PERM ON INFO.FID = PERM.FDBINFOID "
				+ " WHERE FTYPE = '0' " + " AND FVIEWERID = ?";
		// The role branch is only joined with UNION ALL when at least one role exists, so an empty
		// or null role set runs the user-only query with the single userId parameter.
		String roleSQl = " UNION ALL "
				+ "SELECT INFO.FID, "
				+ "      INFO.FNAME, "
				+ "      INFO.FCONTENT, "
				+ "      INFO.FDBSOURCETYPE, "
				+ "      INFO.FCREATORID, "
				+ "      INFO.FCREATETIME, "
				+ "      INFO.FMODIFIERID, "
				+ "      INFO.FMODIFYTIME, "
				+ "      INFO.FSHARED FROM T_ABI_DBINFO INFO "
				+ "        LEFT JOIN T_ABI_PERM_DBINFO PERM ON INFO.FID = PERM.FDBINFOID "
				+ " WHERE FTYPE = '1' " + " AND FVIEWERID IN ("
				+ sqlInQuestion + ")";

		// When the role branch is used, the parameters become the user id followed by the roles in
		// the set's iteration order. For example, roles {r1, r2} give [userId, r1, r2], matching
		// FVIEWERID = ? and then IN (?,?).
		if (roleId != null&&!sqlInQuestion.equals("null")) {
			sql += roleSQl;
			// 用户参数在前，角色参数在后
			List<Object> allParams = new ArrayList<Object>(roleId.size() + 1);
			allParams.add(userId);
			allParams.addAll(roleId);
			params = allParams.toArray();
		}
		return dbExecutor.query(sql, params,
				new ResultHandler<List<DBConnectionPO>>() {
					@Override
					public List<DBConnectionPO> handle(ResultSet rs)
							throws SQLException {
						List<DBConnectionPO> dbConnections = new ArrayList<DBConnectionPO>(
								10);
						// Keyed by FID, so a duplicate row from the other UNION branch or a second
						// role overwrites the earlier entry instead of adding another one.
						Map<String, DBConnectionPO> result = new HashMap<String, DBConnectionPO>(
								16);
						while (rs.next()) {
							String fid = rs.getString("FID");
							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(fid);
							dbConnection.setName(rs.getString("FNAME"));
							dbConnection.setContent(rs.getBytes("FCONTENT"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							dbConnection.setCreatorId(rs.getString("FCREATORID"));
							dbConnection.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbConnection.setModifierId(rs.getString("FMODIFIERID"));
							dbConnection.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
							boolean bShared = rs.getString("FSHARED").equals(
									"1") ? true : false;
							dbConnection.setShared(bShared);
							result.put(fid, dbConnection);
						}
						// The list follows the HashMap's iteration order, not creation time or the
						// SQL order.
						dbConnections.addAll(result.values());
						return dbConnections;
					}
				});
	}

	/**
	 * Returns connections whose FSHARED is anything other than '0', newest first.
	 */
	public List<DBConnectionPO> loadSharedDBConnections()
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FSHARED  "
				+ "FROM T_ABI_DBINFO where fshared <> '0' ORDER BY FCREATETIME desc";
		return dbExecutor.query(sql, new Object[] {},
				new ResultHandler<List<DBConnectionPO>>() {
					// The list is a field of the handler instance, not a local variable. A fresh
					// handler, and therefore a fresh list, is created on each call to this method.
					List<DBConnectionPO> dbConnections = new ArrayList<DBConnectionPO>(
							10);

					@Override
					public List<DBConnectionPO> handle(ResultSet rs)
							throws SQLException {
						while (rs.next()) {
							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(rs.getString("FID"));
							dbConnection.setName(rs.getString("FNAME"));
							dbConnection.setContent(rs.getBytes("FCONTENT"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							dbConnection.setCreatorId(rs.getString("FCREATORID"));
							dbConnection.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbConnection.setModifierId(rs.getString("FMODIFIERID"));
							dbConnection.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
							boolean bShared = rs.getString("FSHARED").equals(
									"1") ? true : false;
							dbConnection.setShared(bShared);
							dbConnections.add(dbConnection);
						}
						return dbConnections;
					}
				});
	}

	/**
	 * Looks up a connection by primary key and returns null when the id has no row. This is the
	 * one lookup that fills the hash code. It does not read FSHARED, so the shared flag is left at
	 * whatever DBConnectionPO defaults to.
	 */
	public DBConnectionPO loadDBConnection(String dbInfoId)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FHASHCODE "
				+ "FROM T_ABI_DBINFO WHERE FID=?";
		return dbExecutor.query(sql, new Object[] { dbInfoId },
				new ResultHandler<DBConnectionPO>() {
					@Override
					public DBConnectionPO handle(ResultSet rs)
							throws SQLException {
						if (rs.next()) {

							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(rs.getString("FID"));
							dbConnection.setName(rs.getString("FNAME"));
							dbConnection.setContent(rs.getBytes("FCONTENT"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							dbConnection.setCreatorId(rs.getString("FCREATORID"));
							dbConnection.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbConnection.setModifierId(rs.getString("FMODIFIERID"));
							dbConnection.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
							dbConnection.setDBHashCode(rs.getString("FHASHCODE"));
							return dbConnection;
						}
						return null;
					}
				});

	}

	/**
	 * Returns true only if a row exists with this id and FSHARED exactly '1'. An unknown id and a
	 * non-shared id both give false.
	 */
	public Boolean isDBConnPublic(String dbInfoId)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FHASHCODE, FSHARED "
				+ "FROM T_ABI_DBINFO WHERE FID=? and FSHARED = '1'";
		return dbExecutor.query(sql, new Object[] { dbInfoId },
				new ResultHandler<Boolean>() {
					@Override
					public Boolean handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * Matches on the exact name. If several rows share the name, only the first row returned by
	 * the database is mapped, and the order is not defined.
	 */
	public DBConnectionPO loadDBConnectionByName(String name)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME "
				+ "FROM T_ABI_DBINFO WHERE FNAME=?";
		return dbExecutor.query(sql, new Object[] { name },
				new ResultHandler<DBConnectionPO>() {
					@Override
					public DBConnectionPO handle(ResultSet rs)
							throws SQLException {
						if (rs.next()) {
							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(rs.getString("FID"));
							dbConnection.setName(rs.getString("FNAME"));
							dbConnection.setCreatorId(rs.getString("FCREATORID"));
							dbConnection.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbConnection.setModifierId(rs.getString("FMODIFIERID"));
							dbConnection.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
							dbConnection.setContent(rs.getBytes("FCONTENT"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							return dbConnection;
						}
						return null;
					}
				});

	}

	/**
	 * Finds a connection by its stored hash code and returns the first matching row, or null. Only
	 * the hash code is bound into the query.
	 */
	public DBConnectionPO loadDBConnectionByHashCode(String hashCode,
			String userId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FCONTENT, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDBSOURCETYPE FROM T_ABI_DBINFO WHERE FHASHCODE=?";
		return dbExecutor.query(sql, new Object[] { hashCode },
				new ResultHandler<DBConnectionPO>() {
					@Override
					public DBConnectionPO handle(ResultSet rs)
							throws SQLException {
						if (rs.next()) {
							DBConnectionPO dbConnection = new DBConnectionPO();
							dbConnection.setId(rs.getString("FID"));
							dbConnection.setName(rs.getString("FNAME"));
							dbConnection.setCreatorId(rs.getString("FCREATORID"));
							dbConnection.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbConnection.setModifierId(rs.getString("FMODIFIERID"));
							dbConnection.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
							dbConnection.setDbSourceType(rs
									.getInt("FDBSOURCETYPE"));
							dbConnection.setContent(rs.getBytes("FCONTENT"));
							return dbConnection;
						}
						return null;
					}
				});

	}

	/**
	 * Removes a single connection row. Reference rows in T_ABI_DBINFO_REF are not touched here.
	 */
	public void deleteDBConnection(String dbInfoId)
			throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_DBINFO WHERE FID=?";
		dbExecutor.execute(sql, new Object[] { dbInfoId });
	}

	/**
	 * Deletes many connections in one batch, with one parameter array per id, all run against the
	 * same DELETE statement.
	 */
	public void deleteDBConnections(List<String> dbInfoIds)
			throws AbstractIntegratedException, SQLException {
		List<Object[]> paramList = new ArrayList<Object[]>(dbInfoIds.size());
		for (String fId : dbInfoIds) {
			paramList.add(new Object[] { fId });
		}
		dbExecutor.executeBatch("DELETE FROM T_ABI_DBINFO WHERE FID=?",
				paramList);

	}

	/**
	 * Overwrites name, modifier, content, modify time and hash code of an existing row matched by
	 * FID. The shared flag and source type are also left unchanged by this statement.
	 */
	public void updateDBConnection(DBConnectionPO dbConnection)
			throws AbstractIntegratedException, SQLException {
		// 用户不能修改创建人(FCREATORID)和创建时间(FCREATETIME)
		String sql = "UPDATE T_ABI_DBINFO SET FNAME=?, FMODIFIERID=?, FCONTENT=?, FMODIFYTIME=?, FHASHCODE=? WHERE FID=?";
		Object[] params = new Object[6];
		byte[] content = dbConnection.getContent();
		int i = 0;
		params[i++] = dbConnection.getName();
		params[i++] = dbConnection.getModifierId();
		params[i++] = dbExecutor.createSqlParameterBytes(content, 0,
				content.length);
		// Falls back to the current time when no modify time is set, as the insert does.
		params[i++] = dbConnection.getModifyTime() == null ? new Date()
				: dbConnection.getModifyTime();
		params[i++] = dbConnection.getDBHashCode();
		// FID is bound last because it belongs to the WHERE clause placeholder at the end of the
		// statement.
		params[i++] = dbConnection.getId();
		dbExecutor.execute(sql, params);
	}

	/**
	 * Records that something identified by fromId, of kind refSourceType, uses the connection
	 * toId. It always generates a new UUID for the reference, stamps the current time, and returns
	 * the new id.
	 */
	public String saveDBInfoRef(String fromId, String toId, String hashCode,
			String userId, RefFromType refSourceType)
			throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_DBINFO_REF (FID, FFROMID, FTOID, FHASHCODE, FFROMTYPE, FCREATORID, FCREATETIME) "
				+ "VALUES (?,?,?,?,?,?,?)";
		String fid = UUID.randomUUID().toString();
		Object[] params = new Object[7];
		int i = 0;
		params[i++] = fid;
		params[i++] = fromId;
		params[i++] = toId;
		params[i++] = hashCode;
		// The enum is stored through its own persistent form. Readers turn it back with
		// RefFromType.fromPersistent on the integer column.
		params[i++] = refSourceType.toPersistent();
		params[i++] = userId;
		params[i++] = new Date();
		dbExecutor.execute(sql, params);
		return fid;
	}

	/**
	 * Rewrites every column of an existing reference matched by its FID, taking the values from
	 * the given object.
	 */
	public void updateDBInfoRef(DBRefInfo dbRefInfo)
			throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_DBINFO_REF SET FFROMID=?, FTOID=?, FHASHCODE=?, FFROMTYPE=?, FCREATORID=?, FCREATETIME=? WHERE FID=?";
		Object[] params = new Object[7];
		int i = 0;
		params[i++] = dbRefInfo.getFromId();
		params[i++] = dbRefInfo.getToId();
		params[i++] = dbRefInfo.getDBHashcode();
		params[i++] = dbRefInfo.getFromType().toPersistent();
		params[i++] = dbRefInfo.getCreatorId();
		// The creation time is set to the current time on each update rather than copied from
		// dbRefInfo.
		params[i++] = new Date();
		// The last slot is filled without advancing the index because it is the seventh and final
		// parameter, the WHERE FID value.
		params[i] = dbRefInfo.getId();
		dbExecutor.execute(sql, params);
	}

	/**
	 * Lists every reference whose target is the given connection id, in database order.
	 */
	public List<DBRefInfo> loadDBRefInfo(String refToId)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FFROMID, FTOID, FHASHCODE, FFROMTYPE, FCREATORID, FCREATETIME "
				+ "FROM T_ABI_DBINFO_REF WHERE FTOID=?";
		return dbExecutor.query(sql, new Object[] { refToId },
				new ResultHandler<List<DBRefInfo>>() {
					@Override
					public List<DBRefInfo> handle(ResultSet rs)
							throws SQLException {
						List<DBRefInfo> dbRefs = new ArrayList<DBRefInfo>(10);
						while (rs.next()) {
							DBRefInfo dbRef = new DBRefInfo();
							dbRef.setId(rs.getString("FID"));
							dbRef.setCreatorId(rs.getString("FCREATORID"));
							dbRef.setFromId(rs.getString("FFROMID"));
							dbRef.setToId(rs.getString("FTOID"));
							dbRef.setFromType(RefFromType.fromPersistent(rs
									.getInt("FFROMTYPE")));
							dbRef.setDBHashcode(rs.getString("FHASHCODE"));
							dbRef.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbRefs.add(dbRef);
						}
						return dbRefs;
					}
				});
	}

	/**
	 * Reads references from the model source table instead of the connection reference table,
	 * limited to rows with FTYPE '5'. The columns are mapped onto the same DBRefInfo shape so that
	 * callers can treat both tables alike.
	 */
	public List<DBRefInfo> loadModelDBRefInfo(String refToId)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FSOURCEID, FREFID, FTYPE, FPATH, FHASHCODE, FCREATORID, FCREATETIME "
				+ "FROM T_ABI_M_EXISTING_SRC_REF WHERE FREFID=? and FTYPE = '5'";
		return dbExecutor.query(sql, new Object[] { refToId },
				new ResultHandler<List<DBRefInfo>>() {
					@Override
					public List<DBRefInfo> handle(ResultSet rs)
							throws SQLException {
						List<DBRefInfo> dbRefs = new ArrayList<DBRefInfo>(10);
						while (rs.next()) {
							DBRefInfo dbRef = new DBRefInfo();
							dbRef.setId(rs.getString("FID"));
							dbRef.setCreatorId(rs.getString("FCREATORID"));
							// FREFID plays the role of the target and FSOURCEID the role of the
							// source. FTYPE is converted as the source type, so every row from
							// this query carries the type whose persistent value is 5.
							dbRef.setToId(rs.getString("FREFID"));
							dbRef.setFromId(rs.getString("FSOURCEID"));
							dbRef.setFromType(RefFromType.fromPersistent(rs
									.getInt("FTYPE")));
							dbRef.setDBHashcode(rs.getString("FHASHCODE"));
							dbRef.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbRefs.add(dbRef);
						}
						return dbRefs;
					}
				});
	}

	/**
	 * Finds references that store the given connection hash code. This is the companion of the
	 * hash-based bulk updates at the end of the class.
	 */
	public List<DBRefInfo> loadDBRefInfoByHashCode(String hashCode)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FFROMID, FTOID, FHASHCODE, FFROMTYPE, FCREATORID, FCREATETIME "
				+ "FROM T_ABI_DBINFO_REF WHERE FHASHCODE=?";
		return dbExecutor.query(sql, new Object[] { hashCode },
				new ResultHandler<List<DBRefInfo>>() {
					@Override
					public List<DBRefInfo> handle(ResultSet rs)
							throws SQLException {
						List<DBRefInfo> dbRefs = new ArrayList<DBRefInfo>(10);
						while (rs.next()) {
							DBRefInfo dbRef = new DBRefInfo();
							dbRef.setId(rs.getString("FID"));
							dbRef.setCreatorId(rs.getString("FCREATORID"));
							dbRef.setFromId(rs.getString("FFROMID"));
							dbRef.setToId(rs.getString("FTOID"));
							dbRef.setFromType(RefFromType.fromPersistent(rs
									.getInt("FFROMTYPE")));
							dbRef.setDBHashcode(rs.getString("FHASHCODE"));
							dbRef.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbRefs.add(dbRef);
						}
						return dbRefs;
					}
				});
	}

	/**
	 * Lists the references made by one source of one kind. Both the id and the type must match.
	 */
	public List<DBRefInfo> loadDBRefInfoByFromId(String fromId,
			RefFromType refFromType) throws AbstractIntegratedException,
			SQLException {
		String sql = "SELECT FID, FFROMID, FTOID, FHASHCODE, FFROMTYPE, FCREATORID, FCREATETIME "
				+ "FROM T_ABI_DBINFO_REF WHERE FFROMID=? AND FFROMTYPE=?";
		return dbExecutor.query(sql,
				new Object[] { fromId, refFromType.toPersistent() },
				new ResultHandler<List<DBRefInfo>>() {
					@Override
					public List<DBRefInfo> handle(ResultSet rs)
							throws SQLException {
						List<DBRefInfo> dbRefs = new ArrayList<DBRefInfo>(10);
						while (rs.next()) {
							DBRefInfo dbRef = new DBRefInfo();
							dbRef.setId(rs.getString("FID"));
							dbRef.setCreatorId(rs.getString("FCREATORID"));
							dbRef.setFromId(rs.getString("FFROMID"));
							dbRef.setToId(rs.getString("FTOID"));
							dbRef.setFromType(RefFromType.fromPersistent(rs
									.getInt("FFROMTYPE")));
							dbRef.setDBHashcode(rs.getString("FHASHCODE"));
							dbRef.setCreateTime(rs.getTimestamp("FCREATETIME"));
							dbRefs.add(dbRef);
						}
						return dbRefs;
					}
				});
	}

	/**
	 * Removes every reference made by one source of the given kind.
	 */
	public void deleteDBRefInfo(String refFromId, RefFromType refFromType)
			throws AbstractIntegratedException, SQLException {
		dbExecutor.execute("DELETE FROM T_ABI_DBINFO_REF WHERE FFROMID=? AND FFROMTYPE=?", new Object[]{refFromId, refFromType.toPersistent()});
	}

	/**
	 * Bulk form of the delete above. It does nothing for a null or empty id list, so no statement
	 * with an empty IN clause is sent.
	 */
	public void deleteDBRefInfo(List<String> refFromIds,
			RefFromType refFromType) throws AbstractIntegratedException,
			SQLException {
		if (CollectionUtils.isEmpty(refFromIds)) {
			return;
		}
		// The type goes first because FFROMTYPE=? comes before the IN placeholders in the SQL. The
		// ids follow in list order.
		List<Object> params = new ArrayList<Object>(refFromIds.size() + 1);
		params.add(refFromType.toPersistent());
		params.addAll(refFromIds);
		String sql = "DELETE FROM T_ABI_DBINFO_REF WHERE FFROMTYPE=? AND FFROMID IN ";
		// The IN condition is sized by the id count, so the number of placeholders matches the ids
		// added to params.
		sql = SqlUtil.appendInCondition(sql, refFromIds.size());
		dbExecutor.execute(sql, params.toArray());
	}

	/**
	 * Retargets every reference that stores this hash code to the connection toId.
	 */
	public void updateRefToIdByHashCode(String toId, String hashCode)
			throws AbstractIntegratedException, SQLException {
		dbExecutor.execute("UPDATE T_ABI_DBINFO_REF SET FTOID=? WHERE FHASHCODE=?", new Object[]{toId, hashCode});
	}

	/**
	 * The reverse of the method above. It writes the new hash code into every reference that
	 * points at toId.
	 */
	public void updateRefHashCodeByToId(String toId, String hashCode)
			throws AbstractIntegratedException, SQLException {
		dbExecutor.execute("UPDATE T_ABI_DBINFO_REF SET FHASHCODE=? WHERE FTOID=?", new Object[]{hashCode, toId});
	}

}
