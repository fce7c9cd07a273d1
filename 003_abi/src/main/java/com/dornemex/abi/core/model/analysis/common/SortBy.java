package com.dornemex.abi.core.model.analysis.common;

/**
 * 排序依据
 */
public enum SortBy {
    VALUE, // 按维度成员名称/值排序
    MEASURE, // 按指定度量值聚合后排序
    CUSTOM, // 自定义顺序
    /**
     * SortConfig persists these by name(). A renamed constant makes stored configs load as VALUE.
     */
    NONE // 不排序
}
