/*
 * A line chart that takes its field handling from AbstractXYChart. It supplies only its chart
 * type, a LineChartProperty, and a new Line when createInstance is called.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.LineChartProperty;

public class Line extends AbstractXYChart {

    public Line() {
        super(SquareChartType.Line);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new LineChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new Line();
    }

}
