/*
 * Reads and writes rows of the source reference table through an injected IDBExecutor, using the
 * SQL in SQLConstant. Each method builds a positional parameter array in the exact placeholder
 * order of its statement and hands it to execute, executeBatch or query. The executor must be set,
 * by constructor or setDBExecutor, before any call. The update methods stamp the modifier id and
 * the current time themselves.
 */
package com.dornemex.abi.sourcemanage.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.sourcemanage.model.SourceRefPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SourceRefDao {

	/**
	 * Null after the no-arg constructor until setDBExecutor runs; SourceRefProviderFactory sets it
	 * right after creating an instance.
	 */
	private IDBExecutor dbExecutor;

	public SourceRefDao() {
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public SourceRefDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Inserts the record as given and returns its own id, so the caller must fill the id
	 * beforehand; path goes last because FPATH is the last column in the insert.
	 */
	public String saveSourceRef(SourceRefPO sourceRefPO) throws AbstractIntegratedException, SQLException {
		String sql = SQLConstant.SAVE_SOURCE_REF;
		Object[] params = new Object[10];
		int i = 0;
		params[i++] = sourceRefPO.getId();
		params[i++] = sourceRefPO.getSourceId();
		params[i++] = sourceRefPO.getRefId();
		params[i++] = sourceRefPO.getType();
		params[i++] = sourceRefPO.getHashCode();
		params[i++] = sourceRefPO.getCreatorId();
		params[i++] = sourceRefPO.getCreateTime();
		params[i++] = sourceRefPO.getModifierId();
		params[i++] = sourceRefPO.getModifyTime();
		params[i++] = sourceRefPO.getPath();
		dbExecutor.execute(sql, params);
		return sourceRefPO.getId();
	}

	public SourceRefPO loadSourceRefById(String id) throws AbstractIntegratedException, SQLException {
		String sql = SQLConstant.LOAD_SOURCE_REF_BY_ID;
		// The handler maps only the first row, returning null when no row matches the id.
		return dbExecutor.<SourceRefPO> query(sql, new Object[] { id }, new ResultHandler<SourceRefPO>() {

			public SourceRefPO handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					SourceRefPO sourceRefPO = new SourceRefPO();
					sourceRefPO.setId(rs.getString("FID"));
					sourceRefPO.setSourceId(rs.getString("FSOURCEID"));
					sourceRefPO.setRefId(rs.getString("FREFID"));
					sourceRefPO.setType(rs.getInt("FTYPE"));
					sourceRefPO.setPath(rs.getString("FPATH"));
					sourceRefPO.setHashCode(rs.getString("FHASHCODE"));
					sourceRefPO.setCreateTime(rs.getTimestamp("FCREATETIME"));
					sourceRefPO.setCreatorId(rs.getString("FCREATORID"));
					sourceRefPO.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
					sourceRefPO.setModifierId(rs.getString("FMODIFIERID"));
					return sourceRefPO;
				}
				return null;
			}
		});
	}

	public void deleteExistingSourceRef(String id) throws AbstractIntegratedException, SQLException {
		String sql = SQLConstant.DELETE_SOURCE_REF;
		dbExecutor.execute(sql, new Object[] { id });
	}

	public void batchDeleteExistingSourceRef(List<String> needDeleteRefSourceIds) throws AbstractIntegratedException, SQLException {
		// Builds one single-element parameter array per id so all deletes run as one batch.
		List<Object[]> paramsList = new ArrayList<Object[]>(needDeleteRefSourceIds.size());
		for (String id : needDeleteRefSourceIds) {
			paramsList.add(new Object[] { id });
		}
		dbExecutor.executeBatch(SQLConstant.DELETE_SOURCE_REF, paramsList);
	}

	/**
	 * Parameters follow the statement: new reference id, modifier, timestamp, then the hash code
	 * for the WHERE clause.
	 */
	public void updateRefToIdByHashCode(String refId, String hashCode, String userId) throws AbstractIntegratedException, SQLException {
		Object[] params = new Object[4];
		params[0] = refId;
		params[1] = userId;
		params[2] = new java.util.Date();
		params[3] = hashCode;
		dbExecutor.execute(SQLConstant.UPDATE_REFEID_BY_HASHCODE, params);
	}

	/**
	 * Updates every row that refers to refId.
	 */
	public void updatePathByRefId(String refId, String path, String userId) throws AbstractIntegratedException, SQLException {
		Object[] params = new Object[4];
		params[0] = path;
		params[1] = userId;
		params[2] = new java.util.Date();
		params[3] = refId;
		dbExecutor.execute(SQLConstant.UPDATE_PATH_BY_REFID, params);
	}

	/**
	 * Each connection's name becomes the path and its id the reference id; one timestamp is shared
	 * by the whole batch.
	 */
	public void batchUpdatePathByRefId(List<DBConnectionPO> updateRefList, String userId) throws AbstractIntegratedException, SQLException {
		List<Object[]> paramsList = new ArrayList<Object[]>(updateRefList.size());
		java.util.Date now = new java.util.Date();
		for (DBConnectionPO po : updateRefList) {
			Object[] params = new Object[4];
			params[0] = po.getName();
			params[1] = userId;
			params[2] = now;
			params[3] = po.getId();
			paramsList.add(params);
		}
		dbExecutor.executeBatch(SQLConstant.UPDATE_PATH_BY_REFID, paramsList);
	}

	/**
	 * Same parameter layout as updatePathByRefId, with the hash code in place of the path.
	 */
	public void updateHashCodeByRefId(String refId, String hashCode, String userId) throws AbstractIntegratedException, SQLException {
		Object[] params = new Object[4];
		params[0] = hashCode;
		params[1] = userId;
		params[2] = new java.util.Date();
		params[3] = refId;
		dbExecutor.execute(SQLConstant.UPDATE_HASHCODE_BY_REFID, params);
	}

}
