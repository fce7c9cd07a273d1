/*
 * Prepares a dial chart: its measure set is washed with a limit of 1, and the chart counts as
 * ready once that set holds a field. getBeRolledFieldSet returns null.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Dial;

class DialPreprecessor extends AbstractChartPreprocessor
{
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        Dial dial = (Dial) chart;
        washMeasure(dial.getMeasure(), 1);
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        return null;
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        Dial dial = (Dial) chart;
        return dial.getMeasure().getFieldCount() > 0;
    }
}
