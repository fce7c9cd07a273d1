/*
 * Prepares scatter charts by washing three axis measure sets and the category and series dimension
 * sets, passing 1 for each. It returns no set from getBeRolledFieldSet.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Scatter;

class ScatterPreprocessor extends AbstractChartPreprocessor {

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        return null;
    }

    @Override
    protected void preprocessChart(AbstractChart chart) {
        Scatter scatter = (Scatter) chart;

        washMeasure(scatter.getXAxisFieldSet(), 1);
        washMeasure(scatter.getYAxisFieldSet(), 1);
        washMeasure(scatter.getZAxisFieldSet(), 1);
        washDimension(scatter.getCategoryFieldSet(), 1);
        washDimension(scatter.getSeriesFieldSet(), 1);
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        // Either an X or a Y measure is enough; Z, category and series are all optional.
        Scatter scatter = (Scatter) chart;
        return scatter.getXAxisFieldSet().getFieldCount() > 0 || scatter.getYAxisFieldSet().getFieldCount() > 0;
    }

}
