package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: ErrorCode.java
 * </p>
 * <p>
 * Description: 数据库相关子错误码
 * </p>
 * 
 */
class ErrorCode {

    /**
     * 连接打开异常
     */
    public static final int CONNECT_OPEN = 101;
    /**
     * 加载DB驱动异常
     */
    public static final int CONNECT_LOAD_DRIVER = 102;
    /**
     * 打开Json文件时抛出文件找不到的异常
     */
    public static final int FILE_NOT_FOUND = 103;
    /**
     * 禁止访问
     */
    public static final int DB_FORBIDDEN = 104;
    /**
     * 不支持的JDK版本号
     */
    public static final int DB_NSUPPORT_JDK_VERSION = 105;
    /**
     * 数据中心无访问权限
     */
    public static final int DB_CENTER_NO_PERMISSION = 106;
    /**
     * 数据中心所有者无访问权限
     */
    public static final int DB_CENTER_OWNER_NO_PERMISSION = 107;
    /**
     * 表不存在
     */
    public static final int DB_TABLE_NOT_EXIST = 108;
    /**
     * 超级查询没有权限错误
     */
    public static final int SUPER_QUERY_NO_SCHEMA_PERM = 109;

    /**
     * 超级查询缺少逻辑表错误
     */
    public static final int SUPER_QUERY_MISS_TABLE = 110;

    /**
     * 超级查询缺少物理表错误
     */
    public static final int SUPER_QUERY_MISS_PHYSICAL_TABLE = 111;

    /**
     * 超级查询未部署错误
     */
    public static final int SUPER_QUERY_NOT_DEPLOY = 112;
    /**
     * 不能取到结果集异常
     */
    public static final int DB_NOT_FOUND_RESULTSET = 501;
    /**
     * 存储过程名字重复异常
     */
    public static final int DB_STOREDPROCEDURENAME_REPEAT = 502;
    /**
     * 不支持数据库存储过程模式异常
     */
    public static final int DB_STOREDPROCEDURE_NOT_SUPPORT = 503;
    /**
     * 找不到数据库存储过程名字异常
     */
    public static final int DB_STOREDPROCEDURENAME_NOT_FOUND = 504;
    /**
     * 样例语句少于方案
     */
    public static final int SP_MODEL_PARAM_MISS = 505;
    /**
     *  语句执行导致的异常
     */
    public static final int EXCUSE = 200;
    /**
     *  不支持的DB
     */
    public static final int UNSUPPORT_DB = 300;
    /**
     *  kSQL转译异常
     */
    public static final int TRANSLATE = 400;
    /**
     *  不支持kSQL
     */
    public static final int KSQL_NOT_SUPPORT = 401;

    /**
     *  宏配置值异常
     */
    public static final int MACRO_VAL_NO_WORK = 601;

    /**
     *  数据库参数有敏感字符
     */
    public static final int MALICIOUS_PARAM = 601;
}
