/*
 * Builds a line chart with the first dimension on the X axis, the first measure on the Y axis and
 * an empty series, for views that have both. Its property fixes a top-left legend, smooth lines
 * and painted points. The view's attribute, including any top-N, is not read here.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.Line;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.LineChartProperty;

/**
 * Line（X维度&Y度量）生成器
 */
class LineGenerator extends AbstractSquareGenerator {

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
        Line chart = new Line();
        // The dimension is created before the measure, so on a fresh context the X field is field1
        // and the Y field is field2.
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
        LineChartProperty property = new LineChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        property.setSmooth(true);
        property.setPaintingPoint(true);
        return property;
    }

}
