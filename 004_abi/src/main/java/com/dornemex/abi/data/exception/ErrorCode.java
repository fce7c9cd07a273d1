package com.dornemex.abi.data.exception;

/**
 * <p>
 * Title: ErrorCode.java
 * </p>
 * <p>
 * Description: 错误码定义文件
 * </p>
 * 
 */
class ErrorCode {

    /**
     *  模型内字段非唯一
     */
    public static final int MODEL_FIELD_NOT_UNIQUE = 2011001;

    /**
     *  模型解析错误
     */
    public static final int MODEL_PARSE = 2011002;

    /**
     *  查询行数超过限制
     */
    public static final int QUERY_ROW_LIMIT = 2011003;

    /**
     *  数据源类业务异常
     */
    public static final int DATASOURCE_BIZ = 2011004;

    /**
     *  模型更新错误
     */
    public static final int MODEL_PERSISTENCE = 2011005;

    /**
     *  Corn表达式
     */
    public static final int CRON_EXPRESSION = 2012001;

    /**
     *  数据库连接异常
     */
    public static final int DB = 2020000;

    /**
     *  本地文件错误
     */
    public static final int FILE = 2030000;

    /**
     *  业务api错误
     */
    public static final int BIZ = 2040000;

    /**
     *  不支持的数据源
     */
    public static final int UNSUPPORT_DATASOURCE = 2050000;

    /**
     * OpenAPI错误
     */
    public static final int OPENAPI = 2060000;

    /**
     * 主体定义相关的错误
     */
    public static final int ENTITY = 2070000;
    
    /**
     * 主数据相关的错误
     */
    public static final int MDD = 2080000;

    /**
     *  程序错误
     */
    public static final int PROGRAM_ERROR = 2099000;

    /**
     *  宏错误
     */
    static final int MACRO_ERROR = 2013000;
    
    /**
     *  接口访问重试次数超标
     */
    public static final int CONNECT_TIMES_EXCEED = 2015000;
}
