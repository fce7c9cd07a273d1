/*
 * Availability states of a macro, stored either as the constant's ordinal or as its name. Because
 * the stored number is the ordinal, inserting or reordering constants changes what already stored
 * numbers mean.
 */
package com.dornemex.abi.macro.model;

/**
 * 宏状态
 *
 */
public enum MacroStatus {
    /**
     * 可用
     */
    AVAILABLE,
    /**
     * 已删除
     */
    NOT_EXIST,
    /**
     * 数据库连接不存在或不可用
     */
    DB_NOT_EXIST,
    /**
     * 实体不存在
     */
    ENTITY_NOT_EXIST,
    /**
     * 无数据库权限
     */
    WITHOUT_DB_PERMISSION,
    /**
     * 无实体权限
     */
    WITHOUT_ENTITY_PERMISSION,
    /**
     * 无数据中心使用权限
     */
    WITHOUT_DB_CENTER_PERMISSION,
    /**
     * 无物理Schema权限
     */
    WITHOUT_SCHEMA_PERMISSION,
    /**
     * 其他
     */
    PROPERTY_ABNORMAL,
    /**
     * 数据中心无原应用的服务
     */
    DB_CENTER_NO_APP_METADATA,
    /**
     * 数据中心无原云环境
     */
    DB_CENTER_APP_CLOUD_DISABLED,
    /**
     * 数据中心无原应用
     */
    DB_CENTER_APP_DISABLED,
    /**
     * 数据中心无该应用的数据库
     */
    DB_CENTER_NO_APP,
    /**
     * 宏被拒绝执行
     */
    MACRO_REJECT;

    /**
     * Ordinals run from 0 to 13 in declaration order. For example, DB_NOT_EXIST stores 2 and
     * MACRO_REJECT stores 13.
     */
    public int toPersistent() {
        return ordinal();
    }

    /**
     * Indexes values() directly, so a number outside 0..13 throws ArrayIndexOutOfBoundsException.
     */
    public static MacroStatus fromPersistent(int i) {
        return MacroStatus.values()[i];
    }

    /**
     * Needs the exact constant name. An unknown name throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    public static MacroStatus fromPersistent(String type) {
        return MacroStatus.valueOf(MacroStatus.class, type);
    }
}
