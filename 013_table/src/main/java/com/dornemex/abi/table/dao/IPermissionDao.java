/*
 * Declares access to permission expression node entities for a table: read or delete all nodes of
 * a table by table id, insert a list in one batch, and obtain a requested count of node ids as
 * strings.
 */
package com.dornemex.abi.table.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.table.model.PermissionExprNodeEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * 权限数据访问接口。
 *
 */
public interface IPermissionDao {

    List<PermissionExprNodeEntity> selectByTableId(String tableId)
            throws AbstractIntegratedException, SQLException;

    void deleteByTableId(String tableId)
            throws AbstractIntegratedException, SQLException;

    void insertBatch(List<PermissionExprNodeEntity> entities)
            throws AbstractIntegratedException, SQLException;

    String[] allocateNodeIds(int count)
            throws AbstractIntegratedException, SQLException;
}
