/*
 * Maps a field's design-time data type to one of three AI field types, each with an int code for
 * storage and a display text.
 */
package com.dornemex.abi.ai.config.model.enums;

import com.dornemex.abi.data.model.designtime.DesigningDataType;

/**
 * AI 字段配置的字段类型，code 为持久化到 ffieldtype 的值
 */
public enum FieldType {
    NUMERIC(1, "数值"),
    TEXT(2, "文本"),
    TIME(3, "时间");

    private final int code;
    private final String desc;

    FieldType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 由设计时数据类型得到字段类型，未知或空时为文本
     */
    public static FieldType mapFieldType(DesigningDataType dataType) {
        if (dataType == null) {
            return TEXT;
        }
        // Only NUMBER and DATETIME get their own types and every other data type lands on TEXT, so
        // a new data type needs a case here to map anywhere else.
        switch (dataType) {
            case NUMBER:
                return NUMERIC;
            case DATETIME:
                return TIME;
            default:
                return TEXT;
        }
    }
}
