/*
 * Builds a percent-stacked bar chart model and its display property from a View, with the
 * dimension on the Y axis and measures on the X axis. isFit accepts the view when isMultiDimension
 * and isExistMeasure both hold, or when isExistDimension and isMultiMeasure both hold.
 * generateChartModel fills the axes and series, and generateChartProperty adds a fixed legend
 * position, an X value format and the view's attributes. getTopNConfig reads the top-N settings
 * back from the property type this class creates.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedBar;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

class PercentStackedBarGenerator extends AbstractColumnTypeGenerator {

    @Override
    public boolean isFit(View view) {
        return (isMultiDimension(view) && isExistMeasure(view))
                || (isExistDimension(view) && isMultiMeasure(view));
    }

    @Override
    protected AbstractChart generateChartModel(View view, Context context) {
        PercentStackedBar chart = new PercentStackedBar();
        chart.setYAxis(createDimensionAxisFieldSet(view, context));
        // With several measures, the measure field set takes the X axis and the series slot gets
        // an empty set from createFieldSet; otherwise a series field set is built from the view.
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
        // Fixed X-axis value format; the column variant puts the same string on its Y axis.
        property.setXFormat("{-2}0.00%");
        // Runs after the legend and format defaults, so anything it writes to those fields
        // replaces them.
        attributeToProperty(view.getAttribute(), property, chartModel);
        return property;
    }

    @Override
    protected TopNConfig getTopNConfig(AbstractChartProperty property) {
        return ((YSXNChartProperty) property).getTopNConfig();
    }
}
