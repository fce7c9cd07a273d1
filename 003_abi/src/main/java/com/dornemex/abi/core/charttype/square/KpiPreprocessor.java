/*
 * Prepares a KPI chart by washing its primary measure set with a limit of 1 and its secondary set
 * with a limit of 8. The chart is ready when either set holds a field, and null is returned for
 * the rolled field set.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Kpi;

/**
 * KPI
 */
class KpiPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        Kpi kpi = (Kpi) chart;
        washMeasure(kpi.getPrimaryFieldSet(), 1); // kpi指标1-1
        washMeasure(kpi.getSecondaryFieldSet(), 8); // kpi2指标1-8
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        Kpi kpi = (Kpi) chart;
        return kpi.getPrimaryFieldSet().getFieldCount() > 0 || kpi.getSecondaryFieldSet().getFieldCount() > 0;
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        return null;
    }
}
