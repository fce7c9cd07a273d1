package com.dornemex.abi.core.external.model;

public class Measure extends AbstractField {
/**
 * Both start null until set and are returned unchanged.
 */
private Aggregation aggregation;
private QuickSetup quickSetup;

/**
 * 聚合计算。可能的值有: 'SUM', 'AVG', 'MAX', 'MIN', 'CNT', 'CNTD', 'MEDIAN'
 */
public Aggregation getAggregation() {
    return aggregation;
}

public void setAggregation(Aggregation aggregation) {
    this.aggregation = aggregation;
}

public QuickSetup getQuickSetup() {
    return quickSetup;
}

public void setQuickSetup(QuickSetup quickSetup) {
    this.quickSetup = quickSetup;
}

public enum Aggregation {
    /**
     * 总和
     */
    SUM,
    /**
     * 平均
     */
    AVG,
    /**
     * 最大
     */
    MAX,
    /**
     * 最小
     */
    MIN,
    /**
     * 数量
     */
    CNT,
    /**
     * 去重数量
     */
    CNTD,
    /**
     * 中位数
     */
    MEDIAN
}

/**
 * 快速设置:  'LP_V'（绝对值较上期）， 'LP_D'（相差值较上期）， 'LP'（百分比较上期）， 'SPLY_V'（绝对值较去年同期）， 'SPLY_D'（相差值较去年同期）， 或 'SPLY'（百分比较去年同期）
 */
public enum QuickSetup {
    LP_V,
    LP_D,
    LP,
    SPLY_V,
    SPLY_D,
    SPLY
}
}
