/*
 * Bar chart on the shared XY layout. It differs from Area and Column only in its chart type and in
 * using YSXNChartProperty instead of XSYNChartProperty; createInstance returns a new Bar so copies
 * keep the type.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;

public class Bar extends AbstractXYChart {
    public Bar() {
        super(SquareChartType.Bar);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new YSXNChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new Bar();
    }

}
