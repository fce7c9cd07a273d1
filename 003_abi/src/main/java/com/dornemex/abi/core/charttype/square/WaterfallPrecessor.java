/*
 * Prepares waterfall charts by washing the stage and clause dimension sets and the measure set,
 * passing 1 for each. It returns no set from getBeRolledFieldSet.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Waterfall;

class WaterfallPrecessor extends AbstractChartPreprocessor {

    @Override
    protected void preprocessChart(AbstractChart chart) {

        Waterfall waterfall = (Waterfall) chart;
        washDimension(waterfall.getStageFieldSet(), 1);
        washDimension(waterfall.getClauseFieldSet(), 1);
        washMeasure(waterfall.getMeasureFieldSet(), 1);
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {

        // The clause and the measure are both required, while the stage is optional.
        Waterfall waterfall = (Waterfall) chart;

        return waterfall.getClauseFieldSet().getFieldCount() > 0 && waterfall.getMeasureFieldSet().getFieldCount() > 0;
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        return null;
    }

}
