/*
 * Names the two dataset sources and parses a source name into one, with ABI as the fallback.
 */
package com.dornemex.abi.ai.recall.enums;

/**
 * 数据集来源枚举
 *
 */
public enum DataSourceType {

    /**
     * ABI 数据集
     */
    ABI,

    /**
     * DC 数据集
     */
    DC;

    public static DataSourceType fromString(String value) {
        if (value == null || value.isEmpty()) {
            return ABI;
        }
        // Case is ignored, so "dc" gives DC; any other name throws IllegalArgumentException.
        return DataSourceType.valueOf(value.toUpperCase());
    }
}
