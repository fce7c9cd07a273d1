/*
 * Prepares a pie chart: the color set holds the single dimension and is offered for rolling, the
 * angle set holds the single measure, and information dimensions go through dimensionToProperty.
 * The pie is ready once the angle set has a field.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;

/**
 * 饼图预处理
 */
class PiePreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        AbstractPieChart pie = (AbstractPieChart) chart;
        return pie.getColorFieldSet();
    }

    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        AbstractPieChart pie = (AbstractPieChart) chart;
        washDimension(pie.getColorFieldSet(), 1);
        washMeasure(pie.getAngleFieldSet(), 1);
        dimensionToProperty(pie.getInfomationSet());
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        AbstractPieChart pie = (AbstractPieChart) chart;
        return pie.getAngleFieldSet().getFieldCount() > 0;
    }
}
