/*
 * Prepares sunburst charts by washing one measure set and a dimension set passed 5, and returns no
 * set from getBeRolledFieldSet.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Sunburst;

public class SunburstPreprecessor extends AbstractChartPreprocessor {

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {

        return null;
    }

    @Override
    protected void preprocessChart(AbstractChart chart) {

        Sunburst sb = (Sunburst) chart;
        washMeasure(sb.getMeasureSet(), 1);
        washDimension(sb.getDimensionSet(), 5);
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        // Needs a measure and at least two dimensions, so a single dimension fails the check.
        Sunburst sb = (Sunburst) chart;
        return sb.getMeasureSet().getFieldCount() > 0 && sb.getDimensionSet().getFieldCount() > 1;
    }

}
