/*
 * Prepares a column chart for the base preprocessor: the X axis and series are washed as
 * dimensions, the Y axis as measures with a limit set by the series, and the information set goes
 * to dimensionToProperty. The X axis is the rolled set.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Column;

/**
 * Column chart: dimensions on the X axis, measures on the Y axis.
 */
class ColumnPreprocessor extends AbstractChartPreprocessor {

    @Override
    protected void preprocessChart(AbstractChart chart) {

        Column column = (Column) chart;
        washDimension(column.getXAxis(), 1);
        // Series is washed first, so its count reflects the washed set. With a series only one
        // measure is kept; without one, up to 64.
        washDimension(column.getSeries(), 1);
        washMeasure(column.getYAxis(), column.getSeries().getFieldCount() > 0 ? 1 : 64);

        dimensionToProperty(column.getInfomationSet());
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        // Only a Y-axis measure is required; X axis and series are optional.
        Column column = (Column) chart;
        return column.getYAxis().getFieldCount() > 0;
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        // The cast assumes the base class only passes Column charts to this preprocessor.
        Column column = (Column) chart;
        return column.getXAxis();
    }
}
