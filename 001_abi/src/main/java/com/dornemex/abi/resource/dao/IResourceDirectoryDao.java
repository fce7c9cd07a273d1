package com.dornemex.abi.resource.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.exception.ResourceDirectoryNameDuplicateException;
import com.dornemex.abi.resource.model.ResourceDirectoryPO;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;

import java.sql.SQLException;
import java.util.List;

/**
 * 资源目录数据访问接口
 * 用于操作资源目录表的CRUD操作
 * 
 */
public interface IResourceDirectoryDao {
    
    /**
     * 根据主题ID和资源类型查询目录列表
     * 
     * @param subjectId 主题ID
     * @param resourceType 资源类型
     * @return 资源目录VO列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    List<ResourceDirectoryVO> findList(String subjectId, String resourceType) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 根据目录ID查询目录详情
     * 
     * @param id 目录ID
     * @return 资源目录VO
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    ResourceDirectoryVO findById(String id) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 创建目录
     * 
     * @param directory 资源目录PO
     * @return 创建的目录ID
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     * @throws ResourceDirectoryNameDuplicateException 目录名称重复异常
     */
    String create(ResourceDirectoryPO directory) 
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException;
    
    /**
     * 更新目录
     * 
     * @param directory 资源目录PO
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     * @throws ResourceDirectoryNameDuplicateException 目录名称重复异常
     */
    void update(ResourceDirectoryPO directory) 
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException;
    
    /**
     * 删除目录
     * 
     * @param id 目录ID
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    void deleteById(String id) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 批量删除目录
     * 
     * @param ids 目录ID列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    void deleteByIds(List<String> ids) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 检查目录名称是否存在（同级目录中）
     * 
     * @param subjectId 主题ID
     * @param resourceType 资源类型
     * @param parentId 父目录ID
     * @param name 目录名称
     * @param excludeId 排除的目录ID（编辑时使用）
     * @return 是否存在重名
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    boolean checkNameExists(String subjectId, String resourceType, String parentId, 
                           String name, String excludeId) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 查询指定父目录下的子目录列表
     * 
     * @param parentId 父目录ID
     * @return 资源目录VO列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    List<ResourceDirectoryVO> findByParentId(String parentId) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 统计目录下资源数量
     * 
     * @param subjectId 主题ID
     * @param directoryIds 目录ID列表
     * @return 资源数量
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    int countResourceByDirectoryIds(String subjectId, List<String> directoryIds) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 根据目录ID列表查询目录列表
     * 
     * @param directoryIds 目录ID列表
     * @return 资源目录VO列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    List<ResourceDirectoryVO> listByIds(List<String> directoryIds) 
            throws AbstractIntegratedException, SQLException;
}
