/*
 * Leaves table charts untouched: nothing is preprocessed, no set is returned from
 * getBeRolledFieldSet, and every chart passes the sufficiency check, even one with no fields.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;

public class TablePreprocessor extends AbstractChartPreprocessor {

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        return null;
    }

    @Override
    protected void preprocessChart(AbstractChart chart) {
        //nothing to do
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        return true;
    }
}
