package com.dornemex.abi.data.exception.api;

/**
 * 对外开放接口错误码
 */
public class OpenAPIErrorCode {
    /**
     * OpenAPI调用url异常。
     */
    public static final int OPENAPI_RESTFUL_URL_IS_ERROR = 2061100;
    /**
     * OpenAPI返回的报文长度对不上。
     */
    public static final int RESPONSE_LENGTH_ERROR = 2061101;
    /**
     * 返回的结果无法解析
     */
    public static final int PARSE_RESULT_ERROR = 2061102;
    /**
     * 单次调用的分页大小的值不在允许的范围内。
     */
    public static final int PAGESIZE_VALUE_SCOPE_ERROR = 2061103;
    /**
     * 系统变量设置异常。
     */
    public static final int SYSTEM_PARAM_ERROR = 2061104;
    /**
     * 和服务器通信时异常
     */
    public static final int HTTP_ERROR = 2061201;
    /**
     * 解析抽数接口文档的Json异常
     */
    public static final int PARSE_JSON_ERROR = 2061202;
    /**
     * 构造认证透传报文头异常
     */
    public static final int AUTH_REQUEST_HEAD_ERROR = 2061301;
    /**
     * 认证方式配置的参数异常
     */
    public static final int AUTH_PARAM_ERROR = 2061302;
    /**
     * 构建摘要认证取数报文头异常
     */
    public static final int DIGEST_AUTH_HEAD_PARAM_ERROR = 2061303;
    /**
     * 无法获取认证信息
     */
    public static final int COSMIC_AUTH_ENV_ERROR = 2061304;
    /**
     * OpenAPI编程开发时的接口异常
     */
    public static final int NOT_IMPLEMENTS_INTERFACE_ERROR = 2062100;
    /**
     * OpenAPI方法返回的结果报文的件数不在允许的范围内
     */
    public static final int RETURN_RESULT_SIZE_ERROR = 2062101;
    /**
     * OpenAPI编程开发时，编程返回的结果集字段和元数据定义不一致。
     */
    public static final int PROGRAM_DATA_SET_ERROR = 2062200;
    /**
     * OpenAPI编程开发时，编程接口返回的类异常
     */
    public static final int CLASS_NOT_FOUND_ERROR = 2062201;
}
