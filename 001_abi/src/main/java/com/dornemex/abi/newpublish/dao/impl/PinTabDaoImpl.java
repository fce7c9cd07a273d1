/*
 * Stores and reads per-user pinned entries in t_abi_pintab through the injected IDBExecutor. Each
 * method hands the executor a parameterized statement; reads also pass a ResultHandler that turns
 * the ResultSet into the return value. Rows are inserted in one batch, read back per user sorted
 * by FORDER through mapToPO, and removed per user or per user and reference.
 * findPublishRecordNames is a separate lookup that returns names from t_abi_publish_record keyed
 * by their FID.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPinTabDao;
import com.dornemex.abi.newpublish.model.PinTabPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 快捷方式 DAO 实现。
 */
public class PinTabDaoImpl implements IPinTabDao {
    
    private IDBExecutor dbExecutor;
    
    public PinTabDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    @Override
    public void batchInsert(List<PinTabPO> items) throws AbstractIntegratedException, SQLException {
        String sql = "INSERT INTO t_abi_pintab (FID, FREFID, FSOURCE, FTYPE, FORDER, FUSERID, FCREATETIME) "
                   + "VALUES (?, ?, ?, ?, ?, ?, ?)";
        // One parameter array is built per item, in the column order of the INSERT. items must not
        // be null, since its size is read first.
        List<Object[]> listParam = new ArrayList<>(items.size());
        for (PinTabPO po : items) {
            listParam.add(new Object[] {
                po.getId(), po.getRefId(), po.getSource(), po.getType(),
                po.getItemOrder(), po.getUserId(), po.getCreateTime()
            });
        }
        // All rows go to the executor in a single executeBatch call rather than one statement per
        // item.
        dbExecutor.executeBatch(sql, listParam);
    }
    
    @Override
    public List<PinTabPO> findByUser(String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FREFID, FSOURCE, FTYPE, FORDER, FUSERID, FCREATETIME "
                   + "FROM t_abi_pintab WHERE FUSERID = ? ORDER BY FORDER";
        // The anonymous handler walks every row, in ascending FORDER. It returns an empty list,
        // not null, when the user has no entries.
        return dbExecutor.query(sql, new Object[] { userId }, new ResultHandler<List<PinTabPO>>() {
            @Override
            public List<PinTabPO> handle(ResultSet rs) throws SQLException {
                List<PinTabPO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapToPO(rs));
                }
                return list;
            }
        });
    }
    
    @Override
    public void deleteByUser(String userId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM t_abi_pintab WHERE FUSERID = ?";
        dbExecutor.execute(sql, new Object[] { userId });
    }
    
    @Override
    public void deleteByUserAndRef(String userId, String refId)
            throws AbstractIntegratedException, SQLException {
        // Only rows matching both user and reference are removed, so one pin is dropped without
        // touching the user's others.
        String sql = "DELETE FROM t_abi_pintab WHERE FUSERID = ? AND FREFID = ?";
        dbExecutor.execute(sql, new Object[] { userId, refId });
    }
    
    @Override
    public Map<String, String> findPublishRecordNames(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        // A null or empty id list returns an empty mutable map without running a query, so no IN
        // condition is ever built for zero values.
        if (recordIds == null || recordIds.isEmpty()) {
            return new HashMap<>();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        // The condition is built for recordIds.size() values and bound with the ids in list order.
        // Only records with FTARGETTYPE '0' match, so unknown ids and ids of other records are
        // simply absent from the map.
        String sql = "SELECT FID, FNAME FROM t_abi_publish_record WHERE FTARGETTYPE = '0' AND " + builder.build("FID");
        return dbExecutor.query(sql, recordIds.toArray(), new ResultHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> map = new HashMap<>();
                while (rs.next()) {
                    // Keyed by FID, so an id repeated in the request still yields one entry.
                    map.put(rs.getString("FID"), rs.getString("FNAME"));
                }
                return map;
            }
        });
    }
    
    private PinTabPO mapToPO(ResultSet rs) throws SQLException {
        PinTabPO po = new PinTabPO();
        po.setId(rs.getString("FID"));
        po.setRefId(rs.getString("FREFID"));
        po.setSource(rs.getString("FSOURCE"));
        po.setType(rs.getString("FTYPE"));
        // getInt yields 0 when FORDER is SQL NULL.
        po.setItemOrder(rs.getInt("FORDER"));
        po.setUserId(rs.getString("FUSERID"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        return po;
    }
}
