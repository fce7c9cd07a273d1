/*
 * Reads and writes the table that links an original file and entity name to a QS file name and
 * type. Insert stores a newly generated id with the PO's fields, and single lookup and delete bind
 * their values to placeholders. Batch lookup builds an IN clause with one placeholder per file
 * name. Both queries turn rows into POs through buildEntityQSFilePO.
 */
package com.dornemex.abi.table.domain.convertqs;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 实体与QS文件关联关系表
 *
 */
public class EntityQSFileDaoImpl implements IEntityQSFileDao{

	private static final String TABLE_NAME = "T_ABI_ENTITY_QS_FILE";
	
	/**
	 * The order here must match the order of the insert params array and its eight placeholders.
	 */
	private static final String COLUMN = "FID,FORIGINALFILENAME,FORIGINALFILETYPE,FORIGINALENTITYNAME,FSOURCEID,FSOURCETYPE,FQSFILENAME,FQSFILETYPE";
	
	private IDBExecutor dbExecutor;
	
	
	private static final String INSERT = "INSERT INTO "+TABLE_NAME+" ("+COLUMN+") VALUES (?,?,?,?,?,?,?,?)";
	
	private static final String GET_ENTITY_FILE = "SELECT "+COLUMN+" FROM "+TABLE_NAME+" WHERE "+" FORIGINALFILENAME = ? AND FORIGINALENTITYNAME = ?";
	
	private static final String DELETE_BY_ID = "DELETE FROM "+TABLE_NAME+" WHERE FID = ?";
	
	/**
	 * Unfinished on purpose: getInSQL appends the parenthesised placeholder list.
	 */
	private static final String QUERY_IN_RESOURCE_FILE_NAME = "SELECT "+COLUMN+" FROM "+TABLE_NAME+ " WHERE FORIGINALFILENAME IN ";
	
	
	public EntityQSFileDaoImpl(IDBExecutor dbExecutor) {
		
		this.dbExecutor = dbExecutor;
	}

	/* (non-Javadoc)
	 * @see com.dornemex.abi.table.domain.convertqs.IEntityQSFileDao#insert(com.dornemex.abi.table.domain.convertqs.EntityQSFilePO)
	 */
	@Override
	public void insert(EntityQSFilePO entityQSFilePO) throws AbstractIntegratedException, SQLException{
		
		// The id comes from the executor's generator for this table, not from the PO, so any id
		// already set on the PO is not written.
		String fid = dbExecutor.genStringId(TABLE_NAME);
		Object[] params = new Object[]{
				fid,
				entityQSFilePO.getOriginalFileName(),
				entityQSFilePO.getOriginalFileType(),
				entityQSFilePO.getOriginalEntityName(),
				entityQSFilePO.getSourceId(),
				entityQSFilePO.getSourceType(),
				entityQSFilePO.getQsFileName(),
				entityQSFilePO.getQsFileType()
		};
		
		dbExecutor.execute(INSERT, params);
	}

	/* (non-Javadoc)
	 * @see com.dornemex.abi.table.domain.convertqs.IEntityQSFileDao#getEntityFile(java.lang.String, java.lang.String)
	 */
	@Override
	public EntityQSFilePO getEntityFile(String resourceFileName, String entityName) throws AbstractIntegratedException, SQLException {
		
		// A blank file name or entity name returns null without touching the database.
		if (StringUtils.isBlank(resourceFileName) || StringUtils.isBlank(entityName)) {
			
			return null;
		}
		
		Object[] params = new Object[]{resourceFileName, entityName};
		
		return dbExecutor.query(GET_ENTITY_FILE, params, new ResultHandler<EntityQSFilePO>() {

			@Override
			public EntityQSFilePO handle(ResultSet rs) throws SQLException {

				EntityQSFilePO entityQSFile = null;

				// Every row is read but only the last one built is kept; no matching row leaves
				// null.
				while (rs.next()) {
					
					entityQSFile = buildEntityQSFilePO(rs);
				}
				
				return entityQSFile;
			}
		});
	}
	
	/**
	 * 构建持久化对象
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private EntityQSFilePO buildEntityQSFilePO(ResultSet rs) throws SQLException{
		
		EntityQSFilePO entityQSFilePO = new EntityQSFilePO();
		// Columns are read by name, so the SELECT column order does not matter here.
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

	/* (non-Javadoc)
	 * @see com.dornemex.abi.table.domain.convertqs.IEntityQSFileDao#deleteById(java.lang.String)
	 */
	@Override
	public void deleteById(String fid) throws AbstractIntegratedException, SQLException{
		
		Object[] params = new Object[]{fid};
		
		dbExecutor.execute(DELETE_BY_ID, params);
	}
	
	@Override
	public List<EntityQSFilePO> queryByResourceFileNameSet(Set<String> resourceFileNameSet) 
																	throws AbstractIntegratedException, SQLException{
		
		// An empty set returns null rather than an empty list, and no IN clause with zero
		// placeholders is ever built.
		if (CollectionUtils.isEmpty(resourceFileNameSet)) {
			
			return null;
		}
		
		// toArray yields one value per element and getInSQL writes one placeholder per element, so
		// the counts always agree; order is irrelevant inside IN.
		Object[] params = resourceFileNameSet.toArray();
		
		String sql = this.getInSQL(resourceFileNameSet);
		
		return dbExecutor.query(sql, params, new ResultHandler<List<EntityQSFilePO>>() {

			@Override
			public List<EntityQSFilePO> handle(ResultSet rs) throws SQLException {
				
				// Starts empty, so a query with no matching rows returns an empty list, not null.
				List<EntityQSFilePO> resultList = new ArrayList<EntityQSFilePO>(10);
				
				while (rs.next()) {
					
					resultList.add(buildEntityQSFilePO(rs));
				}
				
				return resultList;
			}
		});
	}
	
	/**
	 * Only called with a non-empty set. For three names it produces "( ?,  ?,  ? )": each
	 * placeholder but the last gets a trailing comma, and the last gets none.
	 */
	private String getInSQL(Set<String> resourceFileNameSet){
		
		StringBuilder stringBuilder = new StringBuilder(QUERY_IN_RESOURCE_FILE_NAME).append("(");
		
		int size = resourceFileNameSet.size();
		
		for (int i = 0; i < size; i++){
			
			if (i != size-1) {
				stringBuilder.append(" ?, ");
			}else{
				stringBuilder.append(" ? ");
			}
			
		}
		
		stringBuilder.append(")");
		
		return stringBuilder.toString();
	}

}
