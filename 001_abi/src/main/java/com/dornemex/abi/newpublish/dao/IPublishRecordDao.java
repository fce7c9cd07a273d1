package com.dornemex.abi.newpublish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.model.PublishRecordPO;
import com.dornemex.abi.newpublish.model.PublishRecordQuery;
import com.dornemex.abi.newpublish.model.PublishRecordVO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * 发布记录数据访问接口
 *
 */
public interface IPublishRecordDao {

    /**
     * 插入发布记录
     *
     * @param record 发布记录PO对象
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void insert(PublishRecordPO record) throws AbstractIntegratedException, SQLException;

    /**
     * 更新发布记录的基本信息（名称、目录、描述）
     *
     * @param fname        发布名称
     * @param fdirectoryid 目录ID
     * @param fdescription 描述
     * @param fmodifierid  修改人ID
     * @param fmodifiedtime 修改时间
     * @param fid          发布记录ID
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void updateInfo(String fname,
                            String fdirectoryid,
                            String fdescription,
                            String fmodifierid,
                            String fmodifiedtime,
                            String fid) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布元数据ID批量更新关联发布记录的修改人和修改时间
     *
     * @param fpublishid  发布元数据ID
     * @param fmodifierid 修改人ID
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void updateModifierAndTimeByPublishId(String fpublishid, String fmodifierid) throws AbstractIntegratedException, SQLException;

    /**
     * 批量更新发布记录图片路径
     *
     * @param fids       发布记录ID列表
     * @param fimagepath 图片路径
     * @param fmodifierid 修改人ID
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void batchUpdateImage(List<String> fids, String fimagepath, String fmodifierid) throws AbstractIntegratedException, SQLException;

    /**
     * 删除发布记录
     *
     * @param fid      发布记录ID
     * @param fspaceid 空间ID
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void delete(String fid, String fspaceid) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录ID和空间ID查询发布记录
     *
     * @param fid      发布记录ID
     * @param fspaceid 空间ID
     * @return 发布记录VO，未找到返回null
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    PublishRecordVO findById(String fid, String fspaceid) throws AbstractIntegratedException, SQLException;

    /**
     * 统计指定发布元数据关联的发布记录数量
     *
     * @param fpublishid 发布元数据ID
     * @param fspaceid   空间ID
     * @return 发布记录数量
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    int countByPublishId(String fpublishid, String fspaceid) throws AbstractIntegratedException, SQLException;

    /**
     * 检查指定目标类型和目录作用域内名称是否已存在
     *
     * @param fspaceid            发布空间的fid
     * @param targettype          目标类型
     * @param parentDirectoryId   上级目录ID
     * @param name                名称
     * @param excludeRecordId     排除的记录ID
     * @return true 表示名称已存在，false 表示名称未被使用
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException
     */
    boolean checkNameExists(String fspaceid, String targettype, String parentDirectoryId, String name, String excludeRecordId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据 ID 列表批量查询发布记录（VO）
     *
     * @param fids 发布记录ID列表
     * @return 发布记录VO列表
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    List<PublishRecordVO> findByIds(List<String> fids) throws AbstractIntegratedException, SQLException;

    /**
     * 根据 ID 列表批量删除发布记录
     *
     * @param fids 发布记录ID列表
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    void batchDelete(List<String> fids) throws AbstractIntegratedException, SQLException;

    /**
     * 根据空间 ID 查询全部发布记录 ID 列表
     *
     * @param fspaceid 空间ID
     * @return 发布记录ID列表
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    List<String> findIdsBySpaceId(String fspaceid) throws AbstractIntegratedException, SQLException;

    /**
     * 查询发布记录数量
     *
     * @param query 查询条件
     * @return 总数
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    int count(PublishRecordQuery query) throws AbstractIntegratedException, SQLException;

    /**
     * 查询发布记录列表
     *
     * @param query 查询条件
     * @return 发布记录VO列表
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    List<PublishRecordVO> find(PublishRecordQuery query) throws AbstractIntegratedException, SQLException;

    /**
     * 根据发布记录ID查询对应的发布元数据ID
     *
     * @param fid 发布记录ID
     * @return 发布元数据ID，未找到返回null
     * @throws SQLException 数据库SQL异常
     * @throws AbstractIntegratedException 发布相关异常
     */
    String queryPublishIdByRecordId(String fid) throws SQLException, AbstractIntegratedException;

    /**
     * 根据发布记录ID查询发布记录VO
     *
     * @param fid 发布记录ID
     * @return 发布记录VO，未找到返回null
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException                SQL异常
     */
    PublishRecordVO findByRecordId(String fid) throws AbstractIntegratedException, SQLException;

    /**
     * 查询当前用户可见的数据门户发布数据
     *
     * @param userId 当前用户ID
     * @param userRoleIds 当前用户角色ID集合
     * @param directoryIds 授权目录ID范围
     * @return 发布数据列表
     * @throws AbstractIntegratedException 发布相关异常
     * @throws SQLException SQL异常
     */
    List<PublishRecordVO> findAccessibleDataPortalRecords(String userId,
                                                          Set<String> userRoleIds,
                                                          Set<String> directoryIds) throws AbstractIntegratedException, SQLException;

}
