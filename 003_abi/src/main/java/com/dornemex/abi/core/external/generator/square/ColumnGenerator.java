/*
 * Builds a column chart with the first dimension on the X axis, the first measure on the Y axis
 * and an empty series set, and fits any view with at least one dimension and one measure. Its
 * property shows the legend at top left and takes the view's top-N, which the shared base caps at
 * 100.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.Column;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

/**
 * Column（X维度&Y度量）生成器
 */
class ColumnGenerator extends AbstractColumnTypeGenerator {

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
        Column chart = new Column();
        // Dimensions and measures after the first are ignored, because only the index 0 helpers
        // are called.
        chart.setXAxis(createDimensionAxisFieldSet(view, ctx));
        chart.setYAxis(createMeasureAxisFieldSet(view, ctx));
        chart.setSeries(createFieldSet());
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        XSYNChartProperty property = new XSYNChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        attributeToProperty(view.getAttribute(), property, chartModel);
        return property;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TopNConfig getTopNConfig(AbstractChartProperty property) {
        // The cast is valid because generateChartProperty here creates an XSYNChartProperty before
        // the base class asks for its config.
        return ((XSYNChartProperty)property).getTopNConfig();
    }

}
