/*
 * Prepares a chart with one dimension set and one measure set, washing each with a limit of 65535.
 * The chart is ready when either set holds a field, and null is returned for the rolled field set.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.EChartsDisplayer;

public class EChartsDisplayerPreprocessor extends AbstractChartPreprocessor
{
    
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        EChartsDisplayer displayer = (EChartsDisplayer) chart;
        washDimension(displayer.getDimension(), 65535);
        washMeasure(displayer.getMeasure(), 65535);
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        EChartsDisplayer displayer = (EChartsDisplayer) chart;
        // A dimension set with fields still passes even when the measure set is empty.
        return displayer.getDimension().getFieldCount() > 0 || displayer.getMeasure().getFieldCount() > 0;
    }
    

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        return null;
    }

}
