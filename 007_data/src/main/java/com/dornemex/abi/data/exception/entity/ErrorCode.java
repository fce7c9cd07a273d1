/*
 * Holds entity sub codes that AbstractEntityException shifts by 2070000; the class is
 * package-private, so only this package's exceptions use them.
 */
package com.dornemex.abi.data.exception.entity;

class ErrorCode {

    /**
     * 没有权限
     */
    public static final int NO_ENTITY_PERMISSION = 101;
    /**
     * MySQL超过61个表
     */
    public static final int MYSQL_MORE_THAN_61_TABLE = 102;
    /**
     * 数据实体不支持轻分析
     */
    public static final int ENTITY_NOT_SUPPORT_QINGANALYSIS = 103;
    /**
     * 请求权限系统发生错误
     */
    public static final int ENTITY_PERMISSION_SERVICE_ERROR = 104;
}
