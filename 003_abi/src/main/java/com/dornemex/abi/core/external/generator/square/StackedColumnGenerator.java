/*
 * Builds a stacked column chart from a View, putting the dimension on the X axis and measures on
 * the Y axis. isFit needs isMultiDimension with isExistMeasure, or isExistDimension with
 * isMultiMeasure. The model matches SeriesColumnGenerator apart from the StackedColumn class. The
 * property gets a top-left legend and the view attributes with no Y percent format, unlike the
 * percent-stacked column. getTopNConfig reads top-N data from the XSYNChartProperty created here.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.StackedColumn;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

class StackedColumnGenerator extends AbstractColumnTypeGenerator {

    @Override
    public boolean isFit(View view) {
        return (isMultiDimension(view) && isExistMeasure(view))
                || (isExistDimension(view) && isMultiMeasure(view));
    }

    @Override
    protected AbstractChart generateChartModel(View view, Context context) {
        StackedColumn chart = new StackedColumn();
        chart.setXAxis(createDimensionAxisFieldSet(view, context));
        // Multiple measures share the Y axis and the series set stays empty; with one measure, the
        // series come from the view.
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
        XSYNChartProperty property = new XSYNChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        // Called after the legend default, so view attributes override it.
        attributeToProperty(view.getAttribute(), property, chartModel);
        return property;
    }

    @Override
    protected TopNConfig getTopNConfig(AbstractChartProperty property) {
        return ((XSYNChartProperty) property).getTopNConfig();
    }
}
