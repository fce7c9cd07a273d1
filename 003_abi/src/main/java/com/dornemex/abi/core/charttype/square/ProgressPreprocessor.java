/*
 * Prepares progress-style charts by washing one dimension set and two measure sets, the desired
 * and the completed values, and reports whether the chart has enough fields to go on.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractProgress;

class ProgressPreprocessor extends AbstractChartPreprocessor {

    /**
     * Returns the dimension set, the same set that preprocessChart washes.
     */
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        AbstractProgress progress = (AbstractProgress) chart;
        return progress.getDimension();
    }

    @Override
    protected void preprocessChart(AbstractChart chart) {

        AbstractProgress progress = (AbstractProgress) chart;

        washDimension(progress.getDimension(), 1);

        washMeasure(progress.getDesired(), 1);
        washMeasure(progress.getCompleted(), 1);
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        // The dimension is optional, but both the desired and the completed sets need at least one
        // field.
        AbstractProgress progress = (AbstractProgress) chart;
        return progress.getDesired().getFieldCount() > 0 && progress.getCompleted().getFieldCount() > 0;
    }

}
