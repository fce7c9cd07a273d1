/*
 * Stores a permission expression tree as flat rows, one per node, each tied to its parent by
 * parent id and grouped by table id, through the injected IDBExecutor. Reading maps every matching
 * row to an entity, deleting clears a table's whole node set, and inserting writes many nodes in
 * one batch. The SELECT has no ORDER BY, so rows come back in whatever order the database gives,
 * and parent links are the only way to rebuild the tree. New node ids are requested from the
 * executor, keyed by the node table name.
 */
package com.dornemex.abi.table.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.table.dao.IPermissionDao;
import com.dornemex.abi.table.model.PermissionExprNodeEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限表达式 AST 节点 DAO 实现。
 */
public class PermissionDaoImpl implements IPermissionDao {

    /**
     * Shared by every method here, and the only route to the database.
     */
    private final IDBExecutor dbExecutor;

    public PermissionDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public List<PermissionExprNodeEntity> selectByTableId(String tableId) throws AbstractIntegratedException, SQLException {
        // Each row becomes one entity by column name. The result is an empty list, not null, when
        // no node belongs to the table.
        return dbExecutor.query(PermissionSqlConstant.SELECT_BY_TABLE_ID, new Object[]{tableId}, new ResultHandler<List<PermissionExprNodeEntity>>() {
            @Override
            public List<PermissionExprNodeEntity> handle(ResultSet rs) throws SQLException {
                List<PermissionExprNodeEntity> list = new ArrayList<>();
                while (rs.next()) {
                    PermissionExprNodeEntity entity = new PermissionExprNodeEntity();
                    entity.setFid(rs.getString("FID"));
                    entity.setTableId(rs.getString("FTABLE_ID"));
                    entity.setParentId(rs.getString("FPARENT_ID"));
                    entity.setNodeType(rs.getString("FNODE_TYPE"));
                    entity.setLogicType(rs.getString("FLOGIC_TYPE"));
                    entity.setFieldId(rs.getString("FFIELD_ID"));
                    entity.setOperator(rs.getString("FOPERATOR"));
                    entity.setValueMode(rs.getString("FVALUE_MODE"));
                    entity.setValue(rs.getString("FVALUE"));
                    list.add(entity);
                }
                return list;
            }
        });
    }

    /**
     * Removes every node of the table in one statement, whatever its depth in the tree.
     */
    @Override
    public void deleteByTableId(String tableId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(PermissionSqlConstant.DELETE_BY_TABLE_ID, new Object[]{tableId});
    }

    @Override
    public void insertBatch(List<PermissionExprNodeEntity> nodes) throws AbstractIntegratedException, SQLException {
        // A null or empty list returns before any database call, so no empty batch is ever sent.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        List<Object[]> paramsList = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            PermissionExprNodeEntity node = nodes.get(i);
            // The slot order must match the column list of INSERT_NODE: slot 0 is FID and slot 8
            // is FVALUE. Reordering either one writes values into the wrong columns.
            Object[] params = new Object[9];
            params[0] = node.getFid();
            params[1] = node.getTableId();
            params[2] = node.getParentId();
            params[3] = node.getNodeType();
            params[4] = node.getLogicType();
            params[5] = node.getFieldId();
            params[6] = node.getOperator();
            params[7] = node.getValueMode();
            params[8] = node.getValue();
            paramsList.add(params);
        }

        // All nodes go to the executor as one batch of parameter arrays.
        dbExecutor.executeBatch(PermissionSqlConstant.INSERT_NODE, paramsList);
    }

    @Override
    public String[] allocateNodeIds(int count) throws AbstractIntegratedException, SQLException {
        // Asks for count string ids, using the node table name as the key.
        return dbExecutor.genStringId(PermissionSqlConstant.T_ABI_TABLE_SOURCE_PERM_NODE, count);
    }
}
