/*
 * Prepares a percent stacked column: the x axis holds the dimension and is offered for rolling,
 * the series is a second dimension, and the y axis holds the measures. Both dimension sets are
 * limited to 1 field. Because the series is washed first, its remaining count picks the y axis
 * limit: 1 with a series and 64 without. Information set dimensions go through
 * dimensionToProperty.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedColumn;

class PercentStackedColumnPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        PercentStackedColumn column = (PercentStackedColumn) chart;
        return column.getXAxis();
    }
    
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        PercentStackedColumn column = (PercentStackedColumn) chart; 
        washDimension(column.getXAxis(), 1);
        washDimension(column.getSeries(), 1);
        washMeasure(column.getYAxis(), column.getSeries().getFieldCount() > 0 ? 1 : 64);
        dimensionToProperty(column.getInfomationSet());
    }


    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        PercentStackedColumn column = (PercentStackedColumn) chart;
        return column.getYAxis().getFieldCount() > 0;
    }
    
}
