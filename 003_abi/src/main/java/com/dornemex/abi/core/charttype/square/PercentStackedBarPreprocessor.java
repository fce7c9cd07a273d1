/*
 * Prepares a percent stacked bar in which the y axis carries the dimension and is the field set
 * offered for rolling, while the x axis carries the measures. The y axis and series are limited to
 * 1 field each. The x axis gets a limit of 1 measure when the washed series holds a field, and 64
 * otherwise. The chart is ready once the x axis has a measure.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedBar;

class PercentStackedBarPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        PercentStackedBar bar = (PercentStackedBar) chart;
        return bar.getYAxis();
    }

    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        PercentStackedBar bar = (PercentStackedBar) chart;
        washDimension(bar.getYAxis(), 1);
        washDimension(bar.getSeries(), 1);
        washMeasure(bar.getXAxis(), bar.getSeries().getFieldCount() > 0 ? 1 : 64);
        dimensionToProperty(bar.getInfomationSet());
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        PercentStackedBar bar = (PercentStackedBar) chart;
        return bar.getXAxis().getFieldCount() > 0;
    }
    
}
