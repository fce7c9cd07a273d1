/*
 * Fills in AbstractPieGenerator's two factory methods with a Ring chart and a RingChartProperty
 * that has its total display switched on.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;
import com.dornemex.abi.core.model.analysis.square.chart.Ring;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractPieChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.RingChartProperty;

class RingGenerator extends AbstractPieGenerator {

    @Override
    protected AbstractPieChart createPieChart() {
        return new Ring();
    }

    @Override
    protected AbstractPieChartProperty createPieChartProperty() {
        RingChartProperty property = new RingChartProperty();
        // Only the ring generator sets this; the pie and rose properties keep their constructor
        // defaults.
        property.setShowTotal(true);
        return property;
    }
}
