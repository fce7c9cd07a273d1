/*
 * Maps persisted upper-case strings to the four date filter modes and back. getValue returns the
 * same string that fromValue accepts, so a mode survives a round trip through text.
 */
package com.dornemex.abi.core.model.analysis.common.filter.mode;

/**
 * 日期筛选模式。
 *
 * <p>定义日期字段筛选的不同模式：指定范围(RANGE)、从哪天起(START_FROM)、到哪天截至(END_AT)、选择日期(SELECT)。
 * <p>使用大写字符串枚举值。
 */
public enum DateFilterMode {
    
    /**
     * 指定范围：选择一个日期范围
     */
    RANGE("RANGE"),
    
    /**
     * 从哪天起：从指定日期开始的所有情况
     */
    START_FROM("START_FROM"),
    
    /**
     * 到哪天截至：到指定日期结束的所有情况
     */
    END_AT("END_AT"),
    
    /**
     * 选择日期：手动选择离散日期
     */
    SELECT("SELECT");
    
    private final String value;
    
    DateFilterMode(String value) {
        this.value = value;
    }
    
    /**
     * 从字符串值获取枚举实例
     */
    public static DateFilterMode fromValue(String value) {
        // This is a case-sensitive linear scan; null, unknown or lower-case input returns RANGE
        // instead of throwing.
        for (DateFilterMode mode : values()) {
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
