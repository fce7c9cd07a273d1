package com.dornemex.abi.newpublish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.model.PublishOperPermissionPO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 操作权限数据访问对象
 *
 */
public interface IPublishOperPermDao {

    /**
     * 批量插入操作权限记录
     *
     * @param perms 操作权限列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void insertBatch(List<PublishOperPermissionPO> perms) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录 ID 删除操作权限记录
     *
     * @param recordId 发布记录ID
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void deleteByRecordId(String recordId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录 ID 列表批量删除操作权限记录
     *
     * @param recordIds 发布记录ID列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void deleteByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录 ID 查询操作权限列表
     *
     * @param recordId 发布记录ID
     * @return 操作权限列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<PublishOperPermissionPO> findByRecordId(String recordId) throws AbstractIntegratedException, SQLException;

    /**
     * 批量查询操作权限，返回 Map
     *
     * @param recordIds 发布记录ID列表
     * @return Map<recordId, List<perm>>
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    Map<String, List<PublishOperPermissionPO>> findByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException;

}
