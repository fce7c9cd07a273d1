/*
 * Defines the two extraction policies, real-time and use-theme-creator, each carrying the integer
 * 0 or 1.
 */
package com.dornemex.abi.data.model.designtime;

/**
 * 抽取策略
 */
public enum ExtractPolicy {
    /**
     * 实时抽取
     */
    REAL_TIME(0),

    /**
     * 使用主题创建人
     */
    USE_THEME_CREATOR(1);

    private final Integer value;

    private ExtractPolicy(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
