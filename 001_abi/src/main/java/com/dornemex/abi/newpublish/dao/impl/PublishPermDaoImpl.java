/*
 * Reads and writes rows of t_abi_publish_perm through the injected IDBExecutor; each row links a
 * record id to a viewer id, with a type and a creation time. Writes are one batch insert, or
 * deletes by one record id or by many. Reads turn rows into PublishPermissionPO objects through
 * the shared mapRow, and the multi-id read then groups them by record id. The list-taking methods
 * return early on null or empty input, so no statement runs.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPublishPermDao;
import com.dornemex.abi.newpublish.model.PublishPermissionPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishPermDaoImpl implements IPublishPermDao {

    private final IDBExecutor dbExecutor;

    public PublishPermDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void insertBatch(List<PublishPermissionPO> perms) throws AbstractIntegratedException, SQLException {
        if (perms == null || perms.isEmpty()) return;
        // Each parameter array follows the column order of the INSERT below: id, record id, viewer
        // id, type, create time. Reordering either side would store values in the wrong columns.
        List<Object[]> paramsList = new ArrayList<>(perms.size());
        for (PublishPermissionPO po : perms) {
            paramsList.add(new Object[]{
                    po.getId(), po.getRecordId(), po.getViewerId(),
                    po.getType(), po.getCreateTime()
            });
        }
        // All rows go through one batched statement instead of one execute per permission.
        dbExecutor.executeBatch(
                "INSERT INTO t_abi_publish_perm (FID, FRECORDID, FVIEWERID, FTYPE, FCREATETIME) " +
                        "VALUES (?, ?, ?, ?, ?)", paramsList);
    }

    @Override
    public void deleteByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        // Removes every permission of the record; a record with none just runs a statement that
        // affects no rows.
        dbExecutor.execute("DELETE FROM t_abi_publish_perm WHERE FRECORDID = ?", new Object[]{recordId});
    }

    @Override
    public void deleteByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        if (recordIds == null || recordIds.isEmpty()) return;
        // The condition is built for exactly recordIds.size() values, and the ids are bound in
        // list order, so both must come from the same list.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        String sql = "DELETE FROM t_abi_publish_perm WHERE " + builder.build("FRECORDID");
        Object[] params = recordIds.toArray();
        dbExecutor.execute(sql, params);
    }

    @Override
    public List<PublishPermissionPO> findByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT FID, FRECORDID, FVIEWERID, FTYPE, FCREATETIME FROM t_abi_publish_perm " +
                        "WHERE FRECORDID = ?",
                new Object[]{recordId}, new ListPermHandler());
    }

    @Override
    public Map<String, List<PublishPermissionPO>> findByRecordIds(List<String> recordIds)
            throws AbstractIntegratedException, SQLException {
        // Returns a fresh empty map without querying, since an IN condition with no values could
        // match nothing.
        if (recordIds == null || recordIds.isEmpty()) return new HashMap<>();
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        String sql = "SELECT FID, FRECORDID, FVIEWERID, FTYPE, FCREATETIME FROM t_abi_publish_perm " +
                "WHERE " + builder.build("FRECORDID");
        Object[] params = recordIds.toArray();
        List<PublishPermissionPO> all = dbExecutor.query(sql, params, new ListPermHandler());
        // Groups the flat result by record id. For rows A1 and A2 of record A and B1 of record B
        // the map is {A=[A1, A2], B=[B1]}. A requested id with no rows gets no key, so get returns
        // null for it.
        Map<String, List<PublishPermissionPO>> map = new HashMap<>();
        for (PublishPermissionPO po : all) {
            List<PublishPermissionPO> list = map.get(po.getRecordId());
            if (list == null) {
                list = new ArrayList<>();
                map.put(po.getRecordId(), list);
            }
            list.add(po);
        }
        return map;
    }

    private static class ListPermHandler implements ResultHandler<List<PublishPermissionPO>> {
        @Override
        public List<PublishPermissionPO> handle(ResultSet rs) throws SQLException {
            List<PublishPermissionPO> list = new ArrayList<>();
            while (rs.next()) {
                list.add(mapRow(rs));
            }
            return list;
        }
    }

    /**
     * Used by both reads. It reads columns by name, so each SELECT must list FID, FRECORDID,
     * FVIEWERID, FTYPE and FCREATETIME.
     */
    static PublishPermissionPO mapRow(ResultSet rs) throws SQLException {
        PublishPermissionPO po = new PublishPermissionPO();
        po.setId(rs.getString("FID"));
        po.setRecordId(rs.getString("FRECORDID"));
        po.setViewerId(rs.getString("FVIEWERID"));
        po.setType(rs.getString("FTYPE"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        return po;
    }
}
