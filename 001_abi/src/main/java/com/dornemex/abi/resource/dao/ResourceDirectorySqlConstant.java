package com.dornemex.abi.resource.dao;

/**
 * 资源目录SQL常量定义
 * 定义资源目录表操作的SQL语句
 * 
 */
public class ResourceDirectorySqlConstant {
    
    /**
     * 表名
     */
    public static final String T_ABI_RESOURCE_DIRECTORY = "t_abi_resource_directory";
    
    /**
     * 字段列表
     */
    public static final String COLUMNS = "FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, " +
                                        "FModifierID, FCreateTime, FModifiedTime";
    
    /**
     * 根据主题ID查询目录列表的SQL
     */
    public static final String QUERY_LIST = "SELECT " + COLUMNS + " FROM " + T_ABI_RESOURCE_DIRECTORY + 
                                           " WHERE FSubjectID = ?";
    
    /**
     * 根据目录ID查询目录详情的SQL
     */
    public static final String QUERY_BY_ID = "SELECT " + COLUMNS + " FROM " + T_ABI_RESOURCE_DIRECTORY + 
                                            " WHERE FID = ?";
    
    /**
     * 插入目录的SQL
     */
    public static final String INSERT = "INSERT INTO " + T_ABI_RESOURCE_DIRECTORY + 
                                       " (FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, " +
                                       "FModifierID, FCreateTime, FModifiedTime) " +
                                       " VALUES (?,?,?,?,?,?,?,?,?)";
    
    /**
     * 更新目录的SQL
     */
    public static final String UPDATE = "UPDATE " + T_ABI_RESOURCE_DIRECTORY + 
                                       " SET FName=?, FParentID=?, FResourceType=?, FModifierID=?, " +
                                       "FModifiedTime=? WHERE FID=?";
    
    /**
     * 删除目录的SQL
     */
    public static final String DELETE = "DELETE FROM " + T_ABI_RESOURCE_DIRECTORY + " WHERE  FID = ?";


    /**
     * 根据多个目录id删除目录列表
     */
    public static final String DELETE_BY_IDS = "DELETE FROM " + T_ABI_RESOURCE_DIRECTORY + " WHERE ";
    
    /**
     * 根据父目录ID查询子目录列表的SQL
     */
    public static final String QUERY_BY_PARENT_ID = "SELECT " + COLUMNS + " FROM " + T_ABI_RESOURCE_DIRECTORY + 
                                                   " WHERE FParentID = ?";
    
    /**
     * 检查目录名称是否存在的SQL
     */
    public static final String CHECK_NAME_EXISTS = "SELECT FID FROM " + T_ABI_RESOURCE_DIRECTORY + 
                                                   " WHERE FSubjectID = ? AND FResourceType = ? " +
                                                   "AND FParentID = ? AND FName = ?";
    
    /**
     * 统计目录下资源数量的SQL
     */
    public static final String COUNT_BY_DIRECTORY_IDS = "SELECT COUNT(1) FROM T_ABI_RESOURCE WHERE FSUBJECTID = ? AND ";
    
    /**
     * 根据目录ID列表查询目录列表的SQL
     */
    public static final String LIST_BY_IDS = "SELECT " + COLUMNS + " FROM " + T_ABI_RESOURCE_DIRECTORY + 
                                           " WHERE ";
}
