package com.dornemex.abi.newpublish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.exception.PublishPortalDirectoryManagementException;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryPO;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryVO;

import java.sql.SQLException;
import java.util.List;

/**
 * 门户目录持久化 DAO 接口
 *
 */
public interface IPublishPortalDirectoryDao {

    /**
     * 根据空间 ID 查询所有目录记录（VO）
     *
     * @param spaceId 空间 ID
     * @return 目录 VO 列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<PublishPortalDirectoryVO> findBySpace(String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据目录 ID 和空间 ID 单条查询（VO）
     *
     * @param id      目录 ID
     * @param spaceId 空间 ID
     * @return 目录 VO，无结果返回 null
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    PublishPortalDirectoryVO findByIdAndSpace(String id, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 插入目录记录
     *
     * @param po 目录 PO
     * @return 主键 ID
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws PublishPortalDirectoryManagementException
     */
    String insert(PublishPortalDirectoryPO po) throws AbstractIntegratedException, SQLException, PublishPortalDirectoryManagementException;

    /**
     * 更新目录名称
     *
     * @param po 目录 PO（含 id、name、modifierId、modifiedTime、spaceId）
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws PublishPortalDirectoryManagementException
     */
    void update(PublishPortalDirectoryPO po) throws AbstractIntegratedException, SQLException, PublishPortalDirectoryManagementException;

    /**
     * 根据目录 ID 和空间 ID 删除单条记录
     *
     * @param id      目录 ID
     * @param spaceId 空间 ID
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void delete(String id, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 检查名称是否已存在
     *
     * @param spaceId  空间 ID
     * @param parentId 父目录 ID
     * @param name     目录名称
     * @param excludeId 排除的目录 ID（编辑场景下排除自身）
     * @return true 表示已存在，false 表示不存在
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    boolean checkNameExists(String spaceId, String parentId, String name, String excludeId) throws AbstractIntegratedException, SQLException;

    /**
     * 统计子目录数量
     *
     * @param parentId 父目录 ID
     * @param spaceId  空间 ID
     * @return 子目录数量
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    int countChildren(String parentId, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 统计该目录下关联的发布记录数
     *
     * @param directoryId 目录 ID
     * @param spaceId     空间 ID
     * @return 关联记录数
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    int countRecordsByDirectory(String directoryId, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据 ID 列表批量查询目录记录（VO）
     *
     * @param ids 目录 ID 列表
     * @return 目录 VO 列表，无结果返回空列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<PublishPortalDirectoryVO> findByIds(List<String> ids) throws AbstractIntegratedException, SQLException;

    /**
     * 根据空间 ID 删除全部目录记录
     *
     * @param spaceId 空间 ID
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void deleteBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException;

}
