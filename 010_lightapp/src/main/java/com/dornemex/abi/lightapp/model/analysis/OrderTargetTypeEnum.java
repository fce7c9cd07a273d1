/*
 * Kinds of sorted target, stored as "1" for a directory and "2" for an analysis.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.util.StringUtils;

/**
 * 排序目标类型枚举
 */
public enum OrderTargetTypeEnum {


    DIRECTORY("1"),
    ANALYSIS("2");


    private String typeCode;

    OrderTargetTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String toPersistance() {
        return typeCode;
    }

    /**
     * Returns null for null, empty or unknown codes instead of throwing; for example, "1" gives
     * DIRECTORY.
     */
    public static OrderTargetTypeEnum fromPersistance(String viewTypeCode) {
        if (StringUtils.isNotEmpty(viewTypeCode)) {
            for (OrderTargetTypeEnum viewTypeEnum : OrderTargetTypeEnum.values()) {
                if (viewTypeEnum.toPersistance().equals(viewTypeCode)) {
                    return viewTypeEnum;
                }
            }
        }
        return null;
    }
}
