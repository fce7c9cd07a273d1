/*
 * Reads and writes rows of T_ABI_DATA_TABLE_FILE as DataTableFileEntity objects, one row per
 * entity keyed by FID. insert fills a missing FID and missing timestamps on the entity itself
 * before writing it. insert and update both store "0" for a null type or dbType and a single space
 * for a null sub-table name. Every query selects the same nine columns, and each row is turned
 * into an entity by mapRow, through ListResultHandler for lists or an inline handler for findById.
 */
package com.dornemex.abi.table.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.table.dao.IDataTableFileDao;
import com.dornemex.abi.table.model.DataTableFileEntity;
import com.dornemex.abi.table.model.StorageDBType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataTableFileDaoImpl implements IDataTableFileDao {
    
    private final IDBExecutor dbExecutor;
    
    public DataTableFileDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    @Override
    public void insert(DataTableFileEntity entity) 
            throws AbstractIntegratedException, SQLException {
        String fid = entity.getFid();
        if (fid == null || fid.isEmpty()) {
            // The generated ID is set on the entity, so after insert the caller can read it from
            // the entity.
            fid = dbExecutor.genStringId("T_ABI_DATA_TABLE_FILE");
            entity.setFid(fid);
        }
        // One timestamp serves both fields, so a new entity with neither set gets equal create and
        // modified times.
        Date now = new Date();
        if (entity.getCreateTime() == null) {
            entity.setCreateTime(now);
        }
        if (entity.getModifiedTime() == null) {
            entity.setModifiedTime(now);
        }
        String sql = "INSERT INTO T_ABI_DATA_TABLE_FILE " +
                "(FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, " +
                "FCREATETIME, FMODIFIEDTIME) " +
                "VALUES (?,?,?,?,?,?,?,?,?)";
        // The order must match the column list above. Enums are stored by code, and null is
        // replaced by "0" rather than written as NULL.
        Object[] params = new Object[]{
                entity.getFid(),
                entity.getResourceId(),
                entity.getType() != null ? entity.getType().getCode() : "0",
                entity.getDbType() != null ? entity.getDbType().getCode() : "0",
                entity.getDbName(),
                entity.getTableName(),
                // 为null时用一个空格占位
                entity.getSubTableName() != null ? entity.getSubTableName() : " ",
                entity.getCreateTime(),
                entity.getModifiedTime()
        };
        dbExecutor.execute(sql, params);
    }
    
    @Override
    public DataTableFileEntity findById(String fid) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, " +
                "FCREATETIME, FMODIFIEDTIME " +
                "FROM T_ABI_DATA_TABLE_FILE " +
                "WHERE FID = ?";
        // Returns null when no row has this FID. FID is the key, so only the first row is read.
        return dbExecutor.query(sql, new Object[]{fid}, new ResultHandler<DataTableFileEntity>() {
            @Override
            public DataTableFileEntity handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        });
    }
    
    @Override
    public List<DataTableFileEntity> findByResourceId(String resourceId) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, " +
                "FCREATETIME, FMODIFIEDTIME " +
                "FROM T_ABI_DATA_TABLE_FILE " +
                "WHERE FRESOURCEID = ?";
        return dbExecutor.query(sql, new Object[]{resourceId}, new ListResultHandler());
    }
    
    @Override
    public List<DataTableFileEntity> findByType(ResourceType type) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, " +
                "FCREATETIME, FMODIFIEDTIME " +
                "FROM T_ABI_DATA_TABLE_FILE " +
                "WHERE FTYPE = ?";
        // type must not be null, since getCode() is called on it while building the parameters.
        return dbExecutor.query(sql, new Object[]{type.getCode()}, new ListResultHandler());
    }
    
    @Override
    public List<DataTableFileEntity> findByDbType(StorageDBType dbType) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, " +
                "FCREATETIME, FMODIFIEDTIME " +
                "FROM T_ABI_DATA_TABLE_FILE " +
                "WHERE FDBTYPE = ?";
        // dbType must not be null for the same reason.
        return dbExecutor.query(sql, new Object[]{dbType.getCode()}, new ListResultHandler());
    }
    
    @Override
    public void update(DataTableFileEntity entity) 
            throws AbstractIntegratedException, SQLException {
        Date now = new Date();
        // The modified time is always replaced with now, whatever the caller set, and the entity
        // is changed in place. FCREATETIME is not in the SET list, so update never changes it.
        entity.setModifiedTime(now);
        String sql = "UPDATE T_ABI_DATA_TABLE_FILE " +
                "SET FRESOURCEID = ?, FTYPE = ?, FDBTYPE = ?, FDBNAME = ?, " +
                "FTABLENAME = ?, FSUBTABLENAME = ?, FMODIFIEDTIME = ? " +
                "WHERE FID = ?";
        // The same defaults as insert ("0" codes, a space for a null sub-table name), with FID
        // last to match the WHERE clause.
        Object[] params = new Object[]{
                entity.getResourceId(),
                entity.getType() != null ? entity.getType().getCode() : "0",
                entity.getDbType() != null ? entity.getDbType().getCode() : "0",
                entity.getDbName(),
                entity.getTableName(),
                // 为null时用一个空格占位
                entity.getSubTableName() != null ? entity.getSubTableName() : " ",
                entity.getModifiedTime(),
                entity.getFid()
        };
        dbExecutor.execute(sql, params);
    }
    
    @Override
    public void deleteById(String fid) 
            throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_DATA_TABLE_FILE WHERE FID = ?";
        // Deleting an FID that does not exist simply removes nothing.
        dbExecutor.execute(sql, new Object[]{fid});
    }
    
    @Override
    public void deleteByResourceId(String resourceId) 
            throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_DATA_TABLE_FILE WHERE FRESOURCEID = ?";
        dbExecutor.execute(sql, new Object[]{resourceId});
    }
    
    @Override
    public List<DataTableFileEntity> findByResourceIds(List<String> resourceIds) 
            throws AbstractIntegratedException, SQLException {
        // An empty or null list returns a new empty list before any SQL is built.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return new ArrayList<DataTableFileEntity>();
        }
        // The condition is built for as many values as resourceIds holds, and the list's elements
        // are bound in list order as its parameters.
        InSqlConditionBuilder inBuilder = new InSqlConditionBuilder(resourceIds.size());
        String inCondition = inBuilder.build("FRESOURCEID");
        String sql = "SELECT FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, " +
                "FCREATETIME, FMODIFIEDTIME " +
                "FROM T_ABI_DATA_TABLE_FILE " +
                "WHERE " + inCondition;
        return dbExecutor.query(sql, resourceIds.toArray(), new ListResultHandler());
    }
    
    @Override
    public boolean existsByResourceId(String resourceId) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT COUNT(1) FROM T_ABI_DATA_TABLE_FILE WHERE FRESOURCEID = ?";
        Integer count = dbExecutor.query(sql, new Object[]{resourceId}, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                // Not reached in practice, since COUNT without GROUP BY gives a row even when
                // nothing matches.
                return 0;
            }
        });
        // True only when at least one file record references the resource.
        return count != null && count > 0;
    }
    
    /**
     * Maps the row the ResultSet cursor is on, so the caller must already have called rs.next().
     * Type codes are turned back into enums through fromCode.
     */
    private DataTableFileEntity mapRow(ResultSet rs) throws SQLException {
        DataTableFileEntity entity = new DataTableFileEntity();
        entity.setFid(rs.getString("FID"));
        entity.setResourceId(rs.getString("FRESOURCEID"));
        entity.setType(ResourceType.fromCode(rs.getString("FTYPE")));
        entity.setDbType(StorageDBType.fromCode(rs.getString("FDBTYPE")));
        entity.setDbName(rs.getString("FDBNAME"));
        entity.setTableName(rs.getString("FTABLENAME"));
        // The value is returned as stored, so a sub-table name saved as null comes back as a
        // single space.
        entity.setSubTableName(rs.getString("FSUBTABLENAME"));
        entity.setCreateTime(rs.getTimestamp("FCREATETIME"));
        entity.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        return entity;
    }
    
    /**
     * 将结果集的所有行映射为实体列表
     */
    private class ListResultHandler implements ResultHandler<List<DataTableFileEntity>> {
        /**
         * The handler is an inner class so it can call the outer mapRow. It returns an empty list
         * when no rows match, never null.
         */
        @Override
        public List<DataTableFileEntity> handle(ResultSet rs) throws SQLException {
            List<DataTableFileEntity> list = new ArrayList<DataTableFileEntity>();
            while (rs.next()) {
                list.add(mapRow(rs));
            }
            return list;
        }
    }
}
