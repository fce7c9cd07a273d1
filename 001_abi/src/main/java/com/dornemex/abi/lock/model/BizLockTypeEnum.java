/*
 * Defines the business lock kinds, each tied to a string code, and maps a code back to its
 * constant.
 */
package com.dornemex.abi.lock.model;

/**
 * 业务锁类型枚举
 */
public enum BizLockTypeEnum {

    /** 编辑资源锁 */
    EDIT_RESOURCE("editResource"),

    /** 编辑主题锁 */
    EDIT_SUBJECT("editSubject");

    /** 业务锁类型编码 */
    private final String code;

    BizLockTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Scans values() for an exact, case-sensitive code match, e.g. "editSubject" gives
     * EDIT_SUBJECT; a null or unknown code yields null.
     */
    public static BizLockTypeEnum fromCode(String code) {
        if (code == null) {
            return null;
        }

        for (BizLockTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }

        return null;
    }
}
