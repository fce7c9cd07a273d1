/*
 * A pie chart that takes its fields and persistence from AbstractPieChart. It supplies only the
 * Pie chart type, a PieChartProperty, and a new Pie from createInstance.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.PieChartProperty;

/**
 * 饼形图。
 */
public class Pie extends AbstractPieChart {

    public Pie() {
        super(SquareChartType.Pie);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new PieChartProperty();
    }

    @Override
    protected AbstractPieChart createInstance() {
        return new Pie();
    }

}
