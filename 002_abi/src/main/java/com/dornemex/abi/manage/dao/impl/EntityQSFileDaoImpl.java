/*
 * Inserts, reads and deletes rows of T_ABI_ENTITY_QS_FILE through the injected IDBExecutor. Each
 * statement is built from one eight-column list, and buildEntityQSFilePO reads those same columns
 * back by name. The column list, the insert placeholders and the builder must therefore change
 * together. Reads return null without querying when their input is blank or empty.
 */
package com.dornemex.abi.manage.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.dao.IEntityQSFileDao;
import com.dornemex.abi.table.domain.convertqs.EntityQSFilePO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EntityQSFileDaoImpl implements IEntityQSFileDao {
	/**
	 * Set once in the constructor. Every method hands SQL execution and id generation to it.
	 */
	private IDBExecutor dbExecutor;
	private static final String TABLE_NAME = "T_ABI_ENTITY_QS_FILE";
	/**
	 * INSERT binds its eight parameters in exactly this column order.
	 */
	private static final String COLUMN = "FID,FORIGINALFILENAME,FORIGINALFILETYPE,FORIGINALENTITYNAME,FSOURCEID,FSOURCETYPE,FQSFILENAME,FQSFILETYPE";
	private static final String INSERT = "INSERT INTO "+TABLE_NAME+" ("+COLUMN+") VALUES (?,?,?,?,?,?,?,?)";
	private static final String GET_ENTITY_FILE = "SELECT "+COLUMN+" FROM "+TABLE_NAME+" WHERE  FORIGINALFILENAME = ? AND FORIGINALENTITYNAME = ?";
	private static final String DELETE_BY_ID = "DELETE FROM "+TABLE_NAME+" WHERE FID = ?";
	/**
	 * Ends at IN. getInSQL appends the parenthesised placeholder list.
	 */
	private static final String QUERY_IN_RESOURCE_FILE_NAME = "SELECT "+COLUMN+" FROM "+TABLE_NAME+" WHERE "+"FORIGINALFILENAME IN ";
	public EntityQSFileDaoImpl(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void insert(EntityQSFilePO entityQSFilePO)
			throws AbstractIntegratedException, SQLException {
		// The id always comes from genStringId keyed by the table name, so any id already on the
		// PO is ignored. The new id is neither returned nor set on the PO.
		String fid = this.dbExecutor.genStringId(TABLE_NAME);
		Object[] params = new Object[]{fid,
				entityQSFilePO.getOriginalFileName(),
				entityQSFilePO.getOriginalFileType(),
				entityQSFilePO.getOriginalEntityName(),
				entityQSFilePO.getSourceId(),
				entityQSFilePO.getSourceType(),
				entityQSFilePO.getQsFileName(),
				entityQSFilePO.getQsFileType()
		};
		this.dbExecutor.execute(INSERT, params);
		
	}

	public EntityQSFilePO getEntityFile(String filename, String entityname)
			throws AbstractIntegratedException, SQLException {
		// A blank filename or entityname returns null without running the query.
		if(StringUtils.isBlank(filename)||StringUtils.isBlank(entityname)){
			return null;
		}
		Object[] params = new Object[]{filename,entityname};
		return this.dbExecutor.query(GET_ENTITY_FILE, params, new 
				ResultHandler<EntityQSFilePO>() {
				public EntityQSFilePO handle(ResultSet rs)
						throws SQLException {
					EntityQSFilePO entityQSFile = null;
					// If several rows match, each one replaces the last, so the last row read is
					// returned. No match leaves null.
					while (rs.next()) {
						entityQSFile=buildEntityQSFilePO(rs);
					}
				
					return entityQSFile;
				}
			});
	}

	private EntityQSFilePO buildEntityQSFilePO(ResultSet rs)
			throws SQLException {
		EntityQSFilePO entityQSFilePO = new EntityQSFilePO();
		entityQSFilePO.setId(rs.getString("FID"));
		entityQSFilePO.setOriginalFileName(rs.getString("FORIGINALFILENAME"));
		entityQSFilePO.setOriginalFileType(rs.getString("FORIGINALFILETYPE"));
		entityQSFilePO.setOriginalEntityName(rs.getString("FORIGINALENTITYNAME"));
		entityQSFilePO.setSourceId(rs.getString("FSOURCEID"));
		entityQSFilePO.setSourceType(rs.getString("FSOURCETYPE"));
		entityQSFilePO.setQsFileName(rs.getString("FQSFILENAME"));
		entityQSFilePO.setQsFileType(rs.getString("FQSFILETYPE"));
		return entityQSFilePO;
	}

	public void deleteById(String fid) throws AbstractIntegratedException,
			SQLException {
		Object[] params = new Object[]{fid};
		this.dbExecutor.execute(DELETE_BY_ID, params);
	}

	@Override
	public List<EntityQSFilePO> queryByResourceFileNameSet(Set<String> resourceFileNameSet) throws AbstractIntegratedException, SQLException {
		// A null or empty set returns null, not an empty list, which also avoids building an empty
		// IN ().
		if(CollectionUtils.isEmpty(resourceFileNameSet)) return null;

		// toArray and getInSQL both walk the same set, so the parameter count always equals the
		// placeholder count.
		Object[] params = resourceFileNameSet.toArray();
		String sql = getInSQL(resourceFileNameSet);
		return this.dbExecutor.query(sql,params, new ResultHandler<List<EntityQSFilePO>>() {
			public List<EntityQSFilePO> handle(ResultSet rs) throws SQLException {
				List<EntityQSFilePO> resultList = new ArrayList<EntityQSFilePO>(10);
				while (rs.next()) {
					resultList.add(buildEntityQSFilePO(rs));
				}
				return resultList;
			}
		});
	}

	// one placeholder per file name, in the order of the set's iteration
	private String getInSQL(Set<String> resourceFileNameSet) {
		// Example with three names: "(" + " ?, " + " ?, " + " ? " + ")" gives "( ?,  ?,  ? )".
		// Only the last placeholder has no trailing comma.
		StringBuilder stringBuilder = new StringBuilder(QUERY_IN_RESOURCE_FILE_NAME).append("(");
		int size = resourceFileNameSet.size();
		for (int i = 0; i < size; i++) {
			if(i != (size-1)) {
				stringBuilder.append(" ?, ");
			} else {
				stringBuilder.append(" ? ");
			}
		}
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

}
