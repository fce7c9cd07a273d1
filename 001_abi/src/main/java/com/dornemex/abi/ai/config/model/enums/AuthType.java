/*
 * Two kinds of subject permission target, each with a fixed int code: ROLE has 1 and USER has 2.
 */
package com.dornemex.abi.ai.config.model.enums;

/**
 * 主题权限对象类型，code 为持久化的值（fauthtype）
 */
public enum AuthType {

    ROLE(1),

    USER(2);

    private final int code;

    AuthType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
