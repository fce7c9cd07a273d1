/*
 * Maps persisted upper-case strings to the three continuous-value filter modes and back. Each
 * constant's string equals its own name, and parsing never throws: it falls back to RANGE.
 */
package com.dornemex.abi.core.model.analysis.common.filter.mode;

/**
 * 连续值筛选模式。
 *
 * <p>定义连续值筛选的不同模式：指定范围(RANGE)、上限(AT_MOST)、下限(AT_LEAST)。
 * <p>使用大写字符串枚举值。
 */
public enum ContinuousFilterMode {
    
    /**
     * 指定范围：筛选指定范围的连续值
     */
    RANGE("RANGE"),
    
    /**
     * 上限：筛选小于等于指定值的所有连续值
     */
    AT_MOST("AT_MOST"),
    
    /**
     * 下限：筛选大于等于指定值的所有连续值
     */
    AT_LEAST("AT_LEAST");
    
    private final String value;
    
    ContinuousFilterMode(String value) {
        this.value = value;
    }
    
    /**
     * 从字符串值获取枚举实例
     */
    public static ContinuousFilterMode fromValue(String value) {
        // Matching is exact and case-sensitive, so "range" or a null input misses every constant
        // and ends at the RANGE fallback.
        for (ContinuousFilterMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return RANGE; // 默认为指定范围模式
    }
    
    /**
     * 获取枚举值字符串
     */
    public String getValue() {
        return value;
    }
}
