/*
 * Prepares a GIS map. The coordinate set is washed with a limit of 2, the color and caption sets
 * with 1 dimension each, and the size set with 1 measure. After washing, the color, caption and
 * information sets go through dimensionToProperty. getBeRolledFieldSet returns null.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.MapGis;

class MapGisPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        MapGis gis = (MapGis) chart;
        washDimension(gis.getCoordinateSet(), 2);
        washDimension(gis.getColorSet(), 1);
        washDimension(gis.getCaptionSet(), 1);
        washMeasure(gis.getSizeSet(), 1);
        // 系列支持信息替代
        dimensionToProperty(gis.getColorSet());
        dimensionToProperty(gis.getCaptionSet());
        dimensionToProperty(gis.getInfomationSet());
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        // 需要有坐标列
        MapGis gis = (MapGis) chart;
        // Exactly 2 matches the wash limit above, so 0 or 1 coordinate field makes the map not
        // ready.
        return gis.getCoordinateSet().getFieldCount() == 2;
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        return null;
    }
}
