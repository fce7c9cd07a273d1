/*
 * Persists the main publish rows in t_abi_publish, each tying a source id and source type to a
 * creator, a modifier and two timestamps. Statements run through the injected IDBExecutor.
 * Single-row reads use PublishResultHandler and list reads an anonymous handler, both building
 * objects with the shared static mapRow. SourceIdSetHandler answers which of a group of source ids
 * already have a row. FMODIFIEDTIME comes from the application clock, either as the insert default
 * or on every updateModifierAndTime call.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPublishDao;
import com.dornemex.abi.newpublish.model.PublishPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 发布主表 DAO 实现。
 */
public class PublishDaoImpl implements IPublishDao {
    
    private IDBExecutor dbExecutor;
    
    public PublishDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    @Override
    public void insert(PublishPO po) throws AbstractIntegratedException, SQLException {
        String sql = "INSERT INTO t_abi_publish (FID, FSOURCEID, FSOURCETYPE, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME) "
                   + "VALUES (?, ?, ?, ?, ?, ?, ?)";
        // One timestamp serves both defaults, so a PO carrying neither time gets identical create
        // and modified times. A time already supplied on the PO is kept as is.
        Date now = new Date();
        Object[] params = new Object[] {
            po.getId(),
            po.getSourceId(),
            po.getSourceType(),
            po.getCreatorId(),
            po.getModifierId(),
            po.getCreateTime() != null ? po.getCreateTime() : now,
            po.getModifiedTime() != null ? po.getModifiedTime() : now
        };
        dbExecutor.execute(sql, params);
    }
    
    @Override
    public PublishPO findBySource(String sourceId, String sourceType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FSOURCEID, FSOURCETYPE, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME "
                   + "FROM t_abi_publish WHERE FSOURCEID = ? AND FSOURCETYPE = ?";
        // Returns the first matching row, or null when the source pair has no publish row.
        return dbExecutor.query(sql, new Object[] { sourceId, sourceType }, new PublishResultHandler());
    }
    
    @Override
    public void delete(String id) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM t_abi_publish WHERE FID = ?";
        dbExecutor.execute(sql, new Object[] { id });
    }
    
    @Override
    public List<PublishPO> findByIds(List<String> ids) throws AbstractIntegratedException, SQLException {
        // Null or empty ids return an empty mutable list without a query.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(ids.size());
        String inCondition = builder.build("FID");
        String sql = "SELECT FID, FSOURCEID, FSOURCETYPE, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME "
                   + "FROM t_abi_publish WHERE " + inCondition;
        // The ids fill the IN condition in list order. Results come back in database order rather
        // than request order, and missing ids are simply absent.
        return dbExecutor.query(sql, ids.toArray(), new ResultHandler<List<PublishPO>>() {
            @Override
            public List<PublishPO> handle(ResultSet rs) throws SQLException {
                List<PublishPO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
                return list;
            }
        });
    }
    
    @Override
    public void updateModifierAndTime(String id, String modifierId) throws AbstractIntegratedException, SQLException {
        String sql = "UPDATE t_abi_publish SET FMODIFIERID = ?, FMODIFIEDTIME = ? WHERE FID = ?";
        // Parameters are in SET order, then the WHERE id. The time is taken from this JVM's clock,
        // not the database's.
        dbExecutor.execute(sql, new Object[] { modifierId, new Date(), id });
    }
    
    @Override
    public Set<String> findPublishedSourceIds(List<String> sourceIds) throws AbstractIntegratedException, SQLException {
        if (sourceIds == null || sourceIds.isEmpty()) {
            return new HashSet<>();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(sourceIds.size());
        String inCondition = builder.build("FSOURCEID");
        // Only the source id column is read, so the answer is a membership set. For example,
        // asking for A, B and C when only A and C have rows returns {A, C}.
        String sql = "SELECT FSOURCEID FROM t_abi_publish WHERE " + inCondition;
        return dbExecutor.query(sql, sourceIds.toArray(), new SourceIdSetHandler());
    }
    
    /**
     * sourceId 集合结果处理器
     */
    private static class SourceIdSetHandler implements ResultHandler<Set<String>> {
        @Override
        public Set<String> handle(ResultSet rs) throws SQLException {
            // The set collapses several rows sharing one source id into a single entry.
            Set<String> result = new HashSet<>();
            while (rs.next()) {
                result.add(rs.getString("FSOURCEID"));
            }
            return result;
        }
    }
    
    /**
     * 单结果处理器
     */
    private static class PublishResultHandler implements ResultHandler<PublishPO> {
        @Override
        public PublishPO handle(ResultSet rs) throws SQLException {
            if (rs.next()) {
                return mapRow(rs);
            }
            return null;
        }
    }
    
    /**
     * 将 ResultSet 映射为 PublishPO
     * 
     * @param rs ResultSet
     * @return PublishPO 对象
     * @throws SQLException SQL异常
     */
    static PublishPO mapRow(ResultSet rs) throws SQLException {
        // Static and package-visible, so the static nested handlers and the anonymous handler in
        // findByIds share one column mapping without an outer instance. Timestamps come back as
        // java.sql.Timestamp, a subclass of Date.
        PublishPO po = new PublishPO();
        po.setId(rs.getString("FID"));
        po.setSourceId(rs.getString("FSOURCEID"));
        po.setSourceType(rs.getString("FSOURCETYPE"));
        po.setCreatorId(rs.getString("FCREATORID"));
        po.setModifierId(rs.getString("FMODIFIERID"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        po.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        return po;
    }
}
