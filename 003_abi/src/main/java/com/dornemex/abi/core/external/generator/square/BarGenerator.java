/*
 * Builds a horizontal bar chart with the first measure along the X axis and the first dimension
 * along the Y axis, and an empty series set. It fits the same views as the column generator and
 * shares its top-N rule; it differs only in axis orientation and in using the YSXN property type.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.Bar;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

/**
 * Bar（Y维度&X度量）生成器
 */
class BarGenerator extends AbstractColumnTypeGenerator {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFit(View view) {
        return isExistDimension(view) && isExistMeasure(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChart generateChartModel(View view, Context ctx) {
        Bar chart = new Bar();
        // The measure is created before the dimension, so on a fresh context the measure gets
        // field1 and the dimension gets field2, the reverse of the column chart.
        chart.setXAxis(createMeasureAxisFieldSet(view, ctx));
        chart.setYAxis(createDimensionAxisFieldSet(view, ctx));
        chart.setSeries(createFieldSet());
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        YSXNChartProperty property = new YSXNChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        attributeToProperty(view.getAttribute(), property, chartModel);
        return property;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TopNConfig getTopNConfig(AbstractChartProperty property) {
        // The cast holds because generateChartProperty here creates a YSXNChartProperty before
        // attributeToProperty calls back into this method.
        return ((YSXNChartProperty)property).getTopNConfig();
    }

}
