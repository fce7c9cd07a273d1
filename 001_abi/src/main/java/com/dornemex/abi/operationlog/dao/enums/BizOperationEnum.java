/*
 * getCode gives the string written to storage for each log type, so it stays "2" for this constant
 * however the constants are ordered.
 */
package com.dornemex.abi.operationlog.dao.enums;

/**
 * 业务操作日志类型，code 为持久化的值（FBIZTYPE）
 */
public enum BizOperationEnum {

    /**
     * 用户在主题下最近保存或修改的资源
     */
    LAST_SAVE_OR_UPDATE_RESOURCE("2");

    private final String code;

    BizOperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
