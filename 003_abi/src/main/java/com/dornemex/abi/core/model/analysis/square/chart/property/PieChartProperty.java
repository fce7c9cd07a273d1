package com.dornemex.abi.core.model.analysis.square.chart.property;

/**
 * 饼图模型属性
 *
 */
public class PieChartProperty extends AbstractPieChartProperty {

}
