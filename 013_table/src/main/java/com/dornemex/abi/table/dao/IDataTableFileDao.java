/*
 * Declares storage operations for DataTableFileEntity records: insert, update, and delete by id or
 * by resource id. Lookups go by id, by one or several resource ids, by ResourceType or by
 * StorageDBType, and a presence check goes by resource id. Every method may throw
 * AbstractIntegratedException or SQLException.
 */
package com.dornemex.abi.table.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.table.model.DataTableFileEntity;
import com.dornemex.abi.table.model.StorageDBType;

import java.sql.SQLException;
import java.util.List;

/**
 * 统一数据表文件 CRUD 接口
 *
 */
public interface IDataTableFileDao {

    void insert(DataTableFileEntity entity)
            throws AbstractIntegratedException, SQLException;

    DataTableFileEntity findById(String id)
            throws AbstractIntegratedException, SQLException;

    List<DataTableFileEntity> findByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException;

    List<DataTableFileEntity> findByType(ResourceType type)
            throws AbstractIntegratedException, SQLException;

    List<DataTableFileEntity> findByDbType(StorageDBType dbType)
            throws AbstractIntegratedException, SQLException;

    void update(DataTableFileEntity entity)
            throws AbstractIntegratedException, SQLException;

    void deleteById(String id)
            throws AbstractIntegratedException, SQLException;

    /**
     * Removes records by resource id, the key shared with findByResourceId and existsByResourceId,
     * rather than by the entity's own id.
     */
    void deleteByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException;

    List<DataTableFileEntity> findByResourceIds(List<String> resourceIds)
            throws AbstractIntegratedException, SQLException;

    boolean existsByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException;
}
