/*
 * Builds a percent-stacked column chart model and its property from a View, with the dimension on
 * the X axis and measures on the Y axis. It mirrors the bar version with the axes swapped. isFit
 * accepts the view when isMultiDimension and isExistMeasure both hold, or when isExistDimension
 * and isMultiMeasure both hold. generateChartModel fills the axes and series,
 * generateChartProperty sets the legend, a Y format and the view attributes, and getTopNConfig
 * reads top-N data back from that property.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedColumn;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

class PercentStackedColumnGenerator extends AbstractColumnTypeGenerator {

    @Override
    public boolean isFit(View view) {
        return (isMultiDimension(view) && isExistMeasure(view))
                || (isExistDimension(view) && isMultiMeasure(view));
    }

    @Override
    protected AbstractChart generateChartModel(View view, Context context) {
        PercentStackedColumn chart = new PercentStackedColumn();
        chart.setXAxis(createDimensionAxisFieldSet(view, context));
        // Several measures share the Y axis and leave the series slot as an empty field set; a
        // single measure gets a series field set built from the view.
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
        // Same format string that the bar variant applies to X; here it formats the Y values.
        property.setYFormat("{-2}0.00%");
        // Called last, so values it sets override the default legend and Y format above.
        attributeToProperty(view.getAttribute(), property, chartModel);
        return property;
    }

    @Override
    protected TopNConfig getTopNConfig(AbstractChartProperty property) {
        return ((XSYNChartProperty) property).getTopNConfig();
    }
}
