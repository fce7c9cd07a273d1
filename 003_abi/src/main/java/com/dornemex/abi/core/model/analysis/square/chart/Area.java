/*
 * Area chart built on the shared XY layout: it tags itself with SquareChartType.Area, uses an
 * XSYNChartProperty for its settings, and returns a new Area from createInstance so copies stay
 * Area charts.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

public class Area extends AbstractXYChart {
    public Area() {
        super(SquareChartType.Area);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new XSYNChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new Area();
    }

}
