/*
 * Stores operation permission rows in t_abi_publish_oper_perm, each holding a record id, a type
 * and an integer FNOAUTHVALUE. Writes are a batch insert and deletes by one or many record ids.
 * Reads return one record's rows as a list, or several records' rows grouped into a map by record
 * id. Every read goes through ListOperPermHandler and the static mapRow, and every statement runs
 * on the IDBExecutor given to the constructor.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPublishOperPermDao;
import com.dornemex.abi.newpublish.model.PublishOperPermissionPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作权限 DAO 实现
 */
public class PublishOperPermDaoImpl implements IPublishOperPermDao {
    
    /**
     * Final and set once in the constructor; it is the only state the class holds.
     */
    private final IDBExecutor dbExecutor;
    
    public PublishOperPermDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    @Override
    public void insertBatch(List<PublishOperPermissionPO> operPerms) throws AbstractIntegratedException, SQLException {
        // Null or empty input returns early, so no empty batch reaches the executor.
        if (operPerms == null || operPerms.isEmpty()) {
            return;
        }
        
        String sql = "INSERT INTO t_abi_publish_oper_perm (FID, FRECORDID, FTYPE, FNOAUTHVALUE) VALUES (?, ?, ?, ?)";
        // One array is built per permission, in INSERT column order. The ids come from the POs and
        // are not generated here.
        List<Object[]> paramsList = new ArrayList<>(operPerms.size());
        
        for (PublishOperPermissionPO po : operPerms) {
            paramsList.add(new Object[] {
                po.getId(),
                po.getRecordId(),
                po.getType(),
                po.getNoAuthValue()
            });
        }
        
        dbExecutor.executeBatch(sql, paramsList);
    }
    
    @Override
    public void deleteByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM t_abi_publish_oper_perm WHERE FRECORDID = ?";
        dbExecutor.execute(sql, new Object[] { recordId });
    }
    
    @Override
    public void deleteByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        // Null or empty input skips the delete. Otherwise the ids are bound in list order to a
        // condition built for their count.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        String sql = "DELETE FROM t_abi_publish_oper_perm WHERE " + builder.build("FRECORDID");
        dbExecutor.execute(sql, recordIds.toArray());
    }
    
    @Override
    public List<PublishOperPermissionPO> findByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRECORDID, FTYPE, FNOAUTHVALUE FROM t_abi_publish_oper_perm WHERE FRECORDID = ?";
        // Returns an empty list, not null, when the record has no permissions.
        return dbExecutor.query(sql, new Object[] { recordId }, new ListOperPermHandler());
    }
    
    @Override
    public Map<String, List<PublishOperPermissionPO>> findByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        if (recordIds == null || recordIds.isEmpty()) {
            return new HashMap<>();
        }
        
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        String sql = "SELECT FID, FRECORDID, FTYPE, FNOAUTHVALUE FROM t_abi_publish_oper_perm WHERE " + builder.build("FRECORDID");
        // All rows for all requested records come back in one query and are grouped afterwards in
        // Java.
        List<PublishOperPermissionPO> all = dbExecutor.query(sql, recordIds.toArray(), new ListOperPermHandler());
        
        // Rows are grouped by record id. For example, rows (r1,a), (r2,b), (r1,c) give r1 mapped
        // to [a, c] and r2 to [b], keeping row order within each list. Requested ids with no rows
        // get no key, so get returns null for them.
        Map<String, List<PublishOperPermissionPO>> map = new HashMap<>();
        for (PublishOperPermissionPO po : all) {
            List<PublishOperPermissionPO> list = map.get(po.getRecordId());
            if (list == null) {
                list = new ArrayList<>();
                map.put(po.getRecordId(), list);
            }
            list.add(po);
        }
        return map;
    }
    
    /**
     * 结果处理器
     */
    private static class ListOperPermHandler implements ResultHandler<List<PublishOperPermissionPO>> {
        @Override
        public List<PublishOperPermissionPO> handle(ResultSet rs) throws SQLException {
            List<PublishOperPermissionPO> list = new ArrayList<>();
            while (rs.next()) {
                list.add(mapRow(rs));
            }
            return list;
        }
    }
    
    /**
     * 将 ResultSet 映射为 PublishOperPermissionPO
     * 
     * @param rs ResultSet
     * @return PublishOperPermissionPO 对象
     * @throws SQLException SQL异常
     */
    static PublishOperPermissionPO mapRow(ResultSet rs) throws SQLException {
        PublishOperPermissionPO po = new PublishOperPermissionPO();
        po.setId(rs.getString("FID"));
        po.setRecordId(rs.getString("FRECORDID"));
        po.setType(rs.getString("FTYPE"));
        // getInt returns 0 when FNOAUTHVALUE is SQL NULL, so a missing value reads the same as a
        // stored 0.
        po.setNoAuthValue(rs.getInt("FNOAUTHVALUE"));
        return po;
    }
}
