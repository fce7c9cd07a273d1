/*
 * Reference kinds are stored as their constant names. fromPersistence maps a stored name to
 * RefTypeEnum and throws when that enum has no constant of that name.
 */
package com.dornemex.abi.newdashboard.model;

import com.dornemex.abi.common.ref.model.RefTypeEnum;

/**
 * 引用类型的枚举
 */
public enum ReferenceTypeEnum {
    /**
     * 图表
     */
    CHART,

    /**
     * 表
     */
    TABLE,

    /**
     * 数据源
     */
    DATA_SOURCE,

    /**
     * 图片
     */
    IMAGE;

    public String toPersistence() {
        return name();
    }

    public static RefTypeEnum fromPersistence(String name) {
        return RefTypeEnum.valueOf(name);
    }
}
