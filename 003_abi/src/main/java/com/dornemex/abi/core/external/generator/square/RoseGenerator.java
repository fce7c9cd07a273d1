/*
 * Fills in AbstractPieGenerator's two factory methods with a Rose chart and a RoseChartProperty
 * left at its constructor defaults.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;
import com.dornemex.abi.core.model.analysis.square.chart.Rose;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractPieChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.RoseChartProperty;

class RoseGenerator extends AbstractPieGenerator {

    @Override
    protected AbstractPieChart createPieChart() {
        return new Rose();
    }

    @Override
    protected AbstractPieChartProperty createPieChartProperty() {
        return new RoseChartProperty();
    }
}
