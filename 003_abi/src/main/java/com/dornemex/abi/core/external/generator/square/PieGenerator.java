/*
 * Fills in AbstractPieGenerator's two factory methods with a plain Pie chart and a
 * PieChartProperty left at its constructor defaults.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;
import com.dornemex.abi.core.model.analysis.square.chart.Pie;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractPieChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.PieChartProperty;

class PieGenerator extends AbstractPieGenerator {

    @Override
    protected AbstractPieChart createPieChart() {
        return new Pie();
    }

    @Override
    protected AbstractPieChartProperty createPieChartProperty() {
        return new PieChartProperty();
    }
}
