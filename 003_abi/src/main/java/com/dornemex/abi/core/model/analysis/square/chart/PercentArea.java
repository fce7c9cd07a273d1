/*
 * A 100% stacked area chart built on AbstractXYChart. It supplies only its chart type and a new
 * PercentArea for createInstance. It shares the XSYNChartProperty used by PercentStackedColumn
 * instead of having a property class of its own.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

/**
 * 100%堆积分布图。
 */
public class PercentArea extends AbstractXYChart {

    public PercentArea() {
        super(SquareChartType.PercentArea);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new XSYNChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new PercentArea();
    }
}
