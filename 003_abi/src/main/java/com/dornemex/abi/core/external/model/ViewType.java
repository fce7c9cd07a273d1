package com.dornemex.abi.core.external.model;

/**
 * SeriesColumn, SeriesBar and SeriesLine share one description; only the constant name separates
 * them.
 */
public enum ViewType {
/**
 * 关键指标
 */
Kpi,
/**
 * 饼图
 */
Pie,
/**
 * 环形图
 */
Ring,
/**
 * 南丁格尔图
 */
Rose,
/**
 * 柱状图
 */
Column,
/**
 * 簇形图
 */
SeriesColumn,
/**
 * 堆积图
 */
StackedColumn,
/**
 * 百分比堆积图
 */
PercentStackedColumn,
/**
 * 条形图
 */
Bar,
/**
 * 簇形图
 */
SeriesBar,
/**
 * 堆积条形图
 */
StackedBar,
/**
 * 百分比堆积条形图
 */
PercentStackedBar,
/**
 * 折线图
 */
Line,
/**
 * 簇形图
 */
SeriesLine,
/**
 * 交叉表
 */
Grid,
}
