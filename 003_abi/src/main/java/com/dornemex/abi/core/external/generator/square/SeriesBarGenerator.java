/*
 * Builds a bar chart from a View, putting the dimension on the Y axis and measures on the X axis.
 * isFit uses the same two-way test as the stacked generators: multi-dimension with a measure, or a
 * dimension with multiple measures. The model differs from StackedBarGenerator only in using the
 * Bar class. The property gets a top-left legend and the view attributes but no value format, and
 * getTopNConfig depends on that property being a YSXNChartProperty.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.Bar;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

class SeriesBarGenerator extends AbstractColumnTypeGenerator {

    @Override
    public boolean isFit(View view) {
        return (isMultiDimension(view) && isExistMeasure(view))
                || (isExistDimension(view) && isMultiMeasure(view));
    }

    @Override
    protected AbstractChart generateChartModel(View view, Context context) {
        Bar chart = new Bar();
        chart.setYAxis(createDimensionAxisFieldSet(view, context));
        // Multiple measures fill the X axis together and the series set stays empty; a single
        // measure is split into series from the view instead.
        if (isMultiMeasure(view)) {
            chart.setXAxis(createMultiSeriesMeasureAxisFieldSet(view, context));
            chart.setSeries(createFieldSet());
        } else {
            chart.setXAxis(createMeasureAxisFieldSet(view, context));
            chart.setSeries(createSeriesAxisFieldSet(view, context));
        }
        return chart;
    }

    @Override
    protected AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        YSXNChartProperty property = new YSXNChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        // Runs after the legend default, so a legend value written here replaces TOP_LEFT.
        attributeToProperty(view.getAttribute(), property, chartModel);
        return property;
    }

    @Override
    protected TopNConfig getTopNConfig(AbstractChartProperty property) {
        return ((YSXNChartProperty) property).getTopNConfig();
    }
}
