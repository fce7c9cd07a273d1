/*
 * Maps persisted strings to the two discrete filter modes; fromValue and getValue are inverses for
 * every constant.
 */
package com.dornemex.abi.core.model.analysis.common.filter.mode;

/**
 * 离散值筛选模式。
 *
 * <p>定义离散值筛选的不同模式：选择(SELECT)、高级(WILDCARD)。
 * <p>使用大写字符串枚举值。
 */
public enum DiscreteFilterMode {
    
    /**
     * 选择模式：手动选择离散值
     */
    SELECT("SELECT"),
    
    /**
     * 高级模式：使用通配符等条件
     */
    WILDCARD("WILDCARD");
    
    private final String value;
    
    DiscreteFilterMode(String value) {
        this.value = value;
    }
    
    /**
     * 从字符串值获取枚举实例
     */
    public static DiscreteFilterMode fromValue(String value) {
        // Null or unrecognised text falls back to SELECT, not WILDCARD, because the scan compares
        // exactly and case-sensitively.
        for (DiscreteFilterMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return SELECT; // 默认为选择模式
    }
    
    /**
     * 获取枚举值字符串
     */
    public String getValue() {
        return value;
    }
}
