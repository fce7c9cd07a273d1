package com.dornemex.abi.resource.dao;

/**
 * 主题文件管理SQL语句常量类
 * 集中管理资源相关的SQL语句
 * 
 */
public class ResourceSqlContent {
    
    /**
     * 表名常量
     */
    public static final String TABLE_NAME = "T_ABI_RESOURCE";
    
    /**
     * 插入资源SQL
     */
    public static final String INSERT_RESOURCE = 
        "INSERT INTO " + TABLE_NAME + " (" +
        "FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME" +
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * 更新资源SQL
     */
    public static final String UPDATE_RESOURCE = 
        "UPDATE " + TABLE_NAME + " SET " +
        "FRESOURCEDIRECTORYID=?, FTYPE=?, FNAME=?, FSUBJECTID=?, FMODIFIERID=?, FMODIFIEDTIME=? " +
        "WHERE FID=?";
    
    /**
     * 根据ID查询资源SQL
     */
    public static final String GET_BY_ID = 
        "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
        "FROM " + TABLE_NAME + " WHERE FID=?";
    
    /**
     * 根据主题ID查询资源列表SQL（按创建时间倒序）
     */
    public static final String LIST_BY_SUBJECT_ID = 
        "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
        "FROM " + TABLE_NAME + " WHERE FSUBJECTID=? ORDER BY FCREATETIME DESC";

    /**
     * 根据目录ID查询资源列表SQL（按创建时间倒序）
     */
    public static final String LIST_BY_DIRECTORY_ID =
            "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
            "FROM " + TABLE_NAME + " WHERE FRESOURCEDIRECTORYID=? ORDER BY FCREATETIME DESC";

    /**
     * 根据主题ID和资源类型查询资源列表SQL（按创建时间倒序）
     */
    public static final String LIST_BY_SUBJECT_ID_AND_RESOURCE_TYPE =
            "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
            "FROM " + TABLE_NAME + " WHERE FSUBJECTID=? AND FTYPE=? ORDER BY FCREATETIME DESC";
    
    /**
     * 根据ID删除资源SQL
     */
    public static final String DELETE_BY_ID = 
        "DELETE FROM " + TABLE_NAME + " WHERE FID=?";
    
    /**
     * 移动资源到指定目录SQL
     */
    public static final String MOVE_RESOURCE = 
        "UPDATE " + TABLE_NAME + " SET " +
        "FRESOURCEDIRECTORYID=?, FMODIFIERID=?, FMODIFIEDTIME=? " +
        "WHERE FID=?";
    
    /**
     * 检查名称是否重复SQL（新增时）
     */
    public static final String CHECK_NAME_EXIST_FOR_SAVE = 
        "SELECT FID FROM " + TABLE_NAME + " WHERE FSUBJECTID=? AND FTYPE=? AND FNAME=?";

    /**
     * 根据主题ID、资源类型和资源名称查询资源
     */
    public static final String FIND_BY_SUBJECT_AND_TYPE_AND_NAME =
        "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
        "FROM " + TABLE_NAME + " WHERE FSUBJECTID=? AND FTYPE=? AND FNAME=?";

    /**
     * 检查名称是否重复SQL（编辑时，排除自身）
     */
    public static final String CHECK_NAME_EXIST_FOR_UPDATE = 
        "SELECT FID FROM " + TABLE_NAME + " WHERE FSUBJECTID=? AND FTYPE=? AND FNAME=? AND FID<>?";
    
    /**
     * 检查数据类型资源是否存在SQL（数据集类型和数据表类型）
     */
    public static final String CHECK_DATA_TYPE_RESOURCE_EXIST = 
        "SELECT FID FROM " + TABLE_NAME + " WHERE FSUBJECTID=? AND FTYPE IN ('0','1')";
    
    /**
     * 检查数据源是否存在SQL（数据集类型）
     */
    public static final String CHECK_DATA_SOURCE_EXIST = 
        "SELECT FID FROM " + TABLE_NAME + " WHERE FSUBJECTID=? AND FTYPE='0'";
    
    /**
     * 根据ID列表批量查询资源SQL
     */
    public static final String LIST_BY_IDS = 
        "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
        "FROM " + TABLE_NAME + " WHERE ";

    /**
     * 查询主题下所有图表资源以及其关联的数据源信息
     * 
     * 查询说明：
     * 1. 以主题为维度，查询该主题下的资源
     * 2. 只查询图表类型（FTYPE='2'）的资源作为主表
     * 3. 通过关系表关联数据集（FTYPE='0'）或数据表（FTYPE='1'）
     * 4. 返回图表ID、图表名称、所在目录及关联的数据源信息
     * 5. 如果图表没有关联数据源，也需要返回（数据源名称为null）
     * 
     * 表关联说明：
     * - T_ABI_RESOURCE: 资源表
     * - T_ABI_REFERENCE: 关联关系表
     * - T_ABI_RESOURCE_DIRECTORY: 资源目录表
     * 
     * 关系表说明：
     * - FSOURCEID: 关联图表资源的ID
     * - FSOURCETYPE='0': 表示指向数据源
     * - FREFTOID: 指向数据源的ID，去资源表查询数据源名称
     */
    public static final String LIST_CHARTS_WITH_DATASOURCE_BY_SUBJECT = 
        "SELECT CHART.FID AS RESOURCEID, " +
        "CHART.FNAME AS RESOURCENAME, " +
        "CHART.FRESOURCEDIRECTORYID AS RESOURCEDIRECTORYID, " +
        "CHART.FCREATETIME AS CHARTCREATETIME, " +
        "DS.FNAME AS DATASOURCENAME, " +
        "DIR.FNAME AS RESOURCEDIRECTORYNAME, " +
        "DIR.FCREATETIME AS DIRCREATETIME " +
        "FROM " + TABLE_NAME + " CHART " +
        "LEFT JOIN T_ABI_REFERENCE REF " +
        "  ON REF.FSOURCEID = CHART.FID " +               // 关系表FSOURCEID关联图表
        "  AND REF.FSOURCETYPE = '0' " +                  // 关系表FSOURCETYPE=0表示指向数据源
        "LEFT JOIN " + TABLE_NAME + " DS " +
        "  ON DS.FID = REF.FREFTOID " +                   // 关系表FREFTOID关联数据源
        "  AND DS.FTYPE IN ('0', '1') " +                 // 数据源类型为数据集(0)/数据表(1)
        "LEFT JOIN T_ABI_RESOURCE_DIRECTORY DIR " +
        "  ON DIR.FID = CHART.FRESOURCEDIRECTORYID " +    // 关联资源目录,去目录表查询目录信息
        "WHERE CHART.FSUBJECTID = ? " +                   // 指定主题ID
        "  AND CHART.FTYPE = '2'";                        // 只查询图表类型
}
