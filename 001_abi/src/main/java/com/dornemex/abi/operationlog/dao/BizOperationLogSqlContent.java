package com.dornemex.abi.operationlog.dao;

/**
 * 业务操作日志模块SQL
 */
public class BizOperationLogSqlContent {

    /**
     * 业务类型：资源编辑
     */
    public static final String BIZ_TYPE_RESOURCE_EDIT = "2";

    /**
     * 根据用户ID、业务ID、业务类型查询
     */
    public static final String SELECT_BY_USER_AND_BIZ = 
            "SELECT FID FROM T_ABI_BIZ_OPERATION_LOG WHERE FUSERID=? AND FBIZID=? AND FBIZTYPE=?";

    /**
     * 插入日志
     */
    public static final String INSERT_LOG =
            "INSERT INTO T_ABI_BIZ_OPERATION_LOG (FID, FUSERID, FBIZID, FBIZCONTENT, FBIZTYPE, FOPERATIONTIME) " +
                    "VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * 更新日志
     */
    public static final String UPDATE_LOG =
            "UPDATE T_ABI_BIZ_OPERATION_LOG SET FBIZID=?, FBIZCONTENT=?, FOPERATIONTIME=? WHERE FID=?";

    /**
     * 根据业务ID查询内容
     */
    public static final String SELECT_CONTENT_BY_BIZ_ID = "SELECT FBIZCONTENT " +
            "FROM T_ABI_BIZ_OPERATION_LOG WHERE FUSERID=? AND FBIZID=? AND FBIZTYPE=? ORDER BY FOPERATIONTIME DESC ";
}
