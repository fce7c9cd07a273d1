/*
 * A 100% stacked column chart built on AbstractXYChart. It supplies its chart type, an
 * XSYNChartProperty (the same class PercentArea uses), and a new PercentStackedColumn from
 * createInstance.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

/**
 * 堆积100%柱形图。
 */
public class PercentStackedColumn extends AbstractXYChart {

    public PercentStackedColumn() {
        super(SquareChartType.PercentStackedColumn);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new XSYNChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new PercentStackedColumn();
    }

}
