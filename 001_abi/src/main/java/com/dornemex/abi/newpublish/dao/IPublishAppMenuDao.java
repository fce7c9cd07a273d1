package com.dornemex.abi.newpublish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.model.PublishAppMenuPO;

import java.sql.SQLException;
import java.util.List;

/**
 * 发布应用菜单数据 DAO 接口
 *
 */
public interface IPublishAppMenuDao {

    /**
     * 插入发布应用菜单记录
     *
     * @param menu 应用菜单 PO
     * @return 主键 ID
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    String insert(PublishAppMenuPO menu) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录 ID 查找
     *
     * @param recordId 发布记录 ID
     * @return 单条记录，无结果返回 null
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    PublishAppMenuPO findByRecordId(String recordId) throws AbstractIntegratedException, SQLException;

    /**
     * 批量根据发布记录 ID 查找
     *
     * @param recordIds 发布记录 ID 列表
     * @return 匹配记录列表，无结果返回空列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<PublishAppMenuPO> findByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException;

    /**
     * 更新所有菜单路径字段
     *
     * @param menu 应用菜单 PO（须包含 recordId）
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void updateMenuPath(PublishAppMenuPO menu) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录 ID 删除
     *
     * @param recordId 发布记录 ID
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void deleteByRecordId(String recordId) throws AbstractIntegratedException, SQLException;

    /**
     * 批量删除
     * <p>
     * 根据记录 ID 列表批量删除对应的应用菜单记录
     *
     * @param recordIds 发布记录 ID 列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void batchDeleteByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException;

    /**
     * 根据空间 ID 查找该空间下所有应用菜单不重复路径组合
     * <p>
     * 通过关联 t_abi_publish_record 表过滤空间，返回去重后的菜单树层级路径。
     *
     * @param spaceId 空间 ID
     * @return 去重后的应用菜单 PO 列表，无结果返回空列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<PublishAppMenuPO> findDistinctMenuPathsBySpace(String spaceId) throws AbstractIntegratedException, SQLException;

}
