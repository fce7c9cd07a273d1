/*
 * A percent stacked bar chart built on AbstractXYChart. It supplies its chart type, a
 * YSXNChartProperty (not the XSYNChartProperty used by the percent column and area charts), and a
 * new PercentStackedBar from createInstance.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;

/**
 * 按顺序堆积分布图(所占百分比)条形图。
 */
public class PercentStackedBar extends AbstractXYChart {

    public PercentStackedBar() {
        super(SquareChartType.PercentStackedBar);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new YSXNChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new PercentStackedBar();
    }

}
