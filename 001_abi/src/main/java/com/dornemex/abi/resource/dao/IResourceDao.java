package com.dornemex.abi.resource.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.exception.SubjectResourceDuplicateNameException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.resource.model.SubjectChartVO;

import java.sql.SQLException;
import java.util.List;

/**
 * 主题文件管理数据访问对象接口
 * 定义资源的CRUD和查询方法
 * 
 */
public interface IResourceDao {
    
    /**
     * 根据ID查询资源
     * 
     * @param id 资源ID
     * @return 资源PO对象
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    ResourcePO getById(String id) throws AbstractIntegratedException, SQLException;
    
    
    /**
     * 根据主题ID和资源类型查询资源列表
     * 
     * @param subjectId 主题ID
     * @param resourceType 资源类型
     * @return 资源VO列表
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    List<ResourceVO> listBySubjectIdAndType(String subjectId, ResourceType resourceType) 
            throws AbstractIntegratedException, SQLException;
    
    /**
     * 保存资源
     * 
     * @param resourcePO 资源PO对象
     * @throws SubjectResourceDuplicateNameException 名称重复异常
     * @throws AbstractIntegratedException 保存异常
     * @throws SQLException SQL异常
     */
    String saveResource(ResourcePO resourcePO)
            throws SubjectResourceDuplicateNameException, AbstractIntegratedException, SQLException;

    /**
     * 更新资源
     * 
     * @param resourcePO 资源PO对象
     * @throws SubjectResourceDuplicateNameException 名称重复异常
     * @throws AbstractIntegratedException 更新异常
     * @throws SQLException SQL异常
     */
    void updateResource(ResourcePO resourcePO)
            throws SubjectResourceDuplicateNameException, AbstractIntegratedException, SQLException;
    
    
    /**
     * 根据资源ID列表批量读取资源信息
     * 
     * @param resourceIds 资源ID列表
     * @return 存在的资源列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    List<ResourcePO> listByIds(List<String> resourceIds) throws AbstractIntegratedException, SQLException;

    /**
     * 根据主题ID查询资源列表
     *
     * @param subjectId 主题ID
     * @return 资源VO列表
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    List<ResourceVO> listBySubjectId(String subjectId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据目录ID查询资源列表
     *
     * @param directoryId 目录ID
     * @return 资源VO列表
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    List<ResourceVO> listByDirectoryId(String directoryId) throws AbstractIntegratedException, SQLException;
    
    /**
     * 根据ID删除资源
     * 
     * @param id 资源ID
     * @throws AbstractIntegratedException 删除异常
     * @throws SQLException SQL异常
     */
    void delete(String id) throws AbstractIntegratedException, SQLException;
    
    /**
     * 移动资源到指定目录
     * 
     * @param resourceId 资源ID
     * @param directoryId 资源目录ID
     * @param modifierId 修改人ID
     * @throws AbstractIntegratedException 移动异常
     * @throws SQLException SQL异常
     */
    void moveResource(String resourceId, String directoryId, String modifierId)
            throws AbstractIntegratedException, SQLException;
    
    
    

    /**
     * 检查资源名称是否重复
     * 
     * @param subjectId 主题ID
     * @param resourceType 资源类型
     * @param resourceName 资源名称
     * @param excludeResourceId 排除的资源ID（用于编辑时排除当前记录）
     * @return true表示名称已存在，false表示不存在
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    boolean checkNameExist(String subjectId, String resourceType, String resourceName, String excludeResourceId) 
            throws AbstractIntegratedException, SQLException;

    /**
     * 检查数据类型资源是否已存在
     * 
     * @param subjectId 主题ID
     * @return true表示存在数据类型资源，false表示不存在
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    boolean hasDataTypeResource(String subjectId) throws AbstractIntegratedException, SQLException;

    /**
     * 检查数据源是否已存在
     * 
     * @param subjectId 主题ID
     * @return true表示存在数据源，false表示不存在
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    boolean hasDataSourceResource(String subjectId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据主题查询所有图表资源及其关联的数据源信息
     *
     * @param subjectId 主题ID
     * @return 图表与数据源关联信息列表
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    List<SubjectChartVO> listChartsWithDataSource(String subjectId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据主题ID、资源类型和资源名称查询资源
     *
     * @param subjectId 主题ID
     * @param resourceType 资源类型
     * @param resourceName 资源名称
     * @return 资源PO对象，如果不存在则返回null
     * @throws AbstractIntegratedException 查询异常
     * @throws SQLException SQL异常
     */
    ResourcePO findBySubjectAndTypeAndName(String subjectId, String resourceType, String resourceName)
            throws AbstractIntegratedException, SQLException;
}
