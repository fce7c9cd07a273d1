/*
 * Prepares a bar chart, laid out as a transposed column chart: the Y axis and series go through
 * washDimension, the X-axis measures through washMeasure with a limit set by the series, and the
 * information set through dimensionToProperty. The Y axis is the set that gets rolled.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Bar;

/**
 * Bar chart: dimensions on the Y axis, measures on the X axis.
 */
class BarPreprocessor extends AbstractChartPreprocessor {

    @Override
    protected void preprocessChart(AbstractChart chart) {

        Bar bar = (Bar) chart;
        washDimension(bar.getYAxis(), 1);
        // Series is washed before its count picks the measure limit: 1 when a series exists,
        // otherwise up to 64.
        washDimension(bar.getSeries(), 1);
        washMeasure(bar.getXAxis(), bar.getSeries().getFieldCount() > 0 ? 1 : 64);

        dimensionToProperty(bar.getInfomationSet());
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        // At least one X-axis measure is needed, because measures sit on the X axis here.
        Bar bar = (Bar) chart;
        return bar.getXAxis().getFieldCount() > 0;
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        Bar bar = (Bar) chart;
        return bar.getYAxis();
    }
}
