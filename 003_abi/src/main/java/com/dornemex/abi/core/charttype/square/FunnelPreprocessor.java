/*
 * Prepares a funnel chart with one dimension set and one measure set. It is ready once a measure
 * exists, and getBeRolledFieldSet returns null.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Funnel;

class FunnelPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        return null;
    }

    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        Funnel funnel = (Funnel) chart;
        washDimension(funnel.getDimension(), 1);  // 维
        // The dimension is washed on the line above, so its count after washing picks the limit: a
        // dimension field allows 1 measure, and none allows 10.
        washMeasure(funnel.getMeasure(), funnel.getDimension().getFieldCount() > 0 ? 1 : 10); // 指标
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        Funnel funnel = (Funnel) chart;
        return funnel.getMeasure().getFieldCount() > 0;
    }
}
