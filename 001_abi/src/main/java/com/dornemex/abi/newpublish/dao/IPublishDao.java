package com.dornemex.abi.newpublish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.model.PublishPO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * 发布元数据数据访问接口
 */
public interface IPublishDao {

    /**
     * 插入发布元数据
     *
     * @param publish 发布元数据PO对象
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void insert(PublishPO publish) throws AbstractIntegratedException, SQLException;

    /**
     * 根据资源ID和资源类型查询发布元数据
     *
     * @param fsourceid   资源ID
     * @param fsourcetype 资源类型
     * @return 匹配的发布PO，未找到返回null
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    PublishPO findBySource(String fsourceid, String fsourcetype) throws AbstractIntegratedException, SQLException;

    /**
     * 根据ID列表批量查询发布元数据
     *
     * @param fids 发布元数据ID列表
     * @return 发布元数据列表
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    List<PublishPO> findByIds(List<String> fids) throws AbstractIntegratedException, SQLException;

    /**
     * 更新修改人和修改时间
     *
     * @param fid         发布元数据ID
     * @param fmodifierid 修改人ID
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void updateModifierAndTime(String fid, String fmodifierid) throws AbstractIntegratedException, SQLException;

    /**
     * 删除发布元数据
     *
     * @param fid 发布元数据ID
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void delete(String fid) throws AbstractIntegratedException, SQLException;

    /**
     * 批量查询已存在发布元数据的资源ID集合
     *
     * @param sourceIds 资源ID列表
     * @return 已存在发布元数据的资源ID集合
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    Set<String> findPublishedSourceIds(List<String> sourceIds) throws AbstractIntegratedException, SQLException;

}
