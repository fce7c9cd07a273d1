/*
 * Prepares an indicator card with a primary measure set, a secondary measure set and a dimension
 * set. The dimension set is the one offered for rolling, and the card is ready when either measure
 * set holds a field.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.IndicatorCard;

class IndicatorCardPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        IndicatorCard indicatorCard = (IndicatorCard) chart;
        return indicatorCard.getDimensionFieldSet();
    }
    
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        IndicatorCard indicatorCard = (IndicatorCard) chart;
        // The limits passed are 1 primary measure, 10 secondary measures and 1 dimension.
        washMeasure(indicatorCard.getPrimaryFieldSet(), 1);
        washMeasure(indicatorCard.getSecondaryFieldSet(), 10);
        washDimension(indicatorCard.getDimensionFieldSet(), 1);
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        IndicatorCard indicatorCard = (IndicatorCard) chart;
        return indicatorCard.getPrimaryFieldSet().getFieldCount() > 0 || indicatorCard.getSecondaryFieldSet().getFieldCount() > 0;
    }
    
}
