/*
 * Column chart on the shared XY layout, configured like Area with an XSYNChartProperty but tagged
 * SquareChartType.Column; createInstance returns a new Column so copies made by AbstractXYChart
 * stay columns.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

public class Column extends AbstractXYChart {
    public Column() {
        super(SquareChartType.Column);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new XSYNChartProperty();
    }

    @Override
    protected AbstractXYChart createInstance() {
        return new Column();
    }

}
