/*
 * Builds a line chart from a View, with the dimension on the X axis and measures on the Y axis,
 * using the same fit test and axis layout as the column generators. It extends
 * AbstractSquareGenerator directly, so it has no getTopNConfig override. Its property is fixed: a
 * top-left legend, smoothed lines and drawn points.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.Line;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.LineChartProperty;

class SeriesLineGenerator extends AbstractSquareGenerator {

    @Override
    public boolean isFit(View view) {
        return (isMultiDimension(view) && isExistMeasure(view))
                || (isExistDimension(view) && isMultiMeasure(view));
    }

    @Override
    protected AbstractChart generateChartModel(View view, Context context) {
        Line chart = new Line();
        chart.setXAxis(createDimensionAxisFieldSet(view, context));
        // Multiple measures go on the Y axis with an empty series set; a single measure gets its
        // series from the view.
        if (isMultiMeasure(view)) {
            chart.setYAxis(createMultiSeriesMeasureAxisFieldSet(view, context));
            chart.setSeries(createFieldSet());
        } else {
            chart.setYAxis(createMeasureAxisFieldSet(view, context));
            chart.setSeries(createSeriesAxisFieldSet(view, context));
        }
        return chart;
    }

    @Override
    protected AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        // Unlike the bar and column generators, no attributeToProperty call is made, so view
        // attributes do not reach this property.
        LineChartProperty property = new LineChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        property.setSmooth(true);
        property.setPaintingPoint(true);
        return property;
    }
}
