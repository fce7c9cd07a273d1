/*
 * Prepares a map: the dimension set, which is also offered for rolling, and the measure set are
 * each washed with a limit of 1, and the information dimensions go through dimensionToProperty.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Map;

class MapPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        Map map = (Map) chart;
        washDimension(map.getDimensionSet(), 1);
        washMeasure(map.getMeasureSet(), 1);
        // 系列支持信息替代
        dimensionToProperty(map.getInfomationSet());
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        // 一个地区维度字段都没有也是允许的
        return true;
    }

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        Map map = (Map) chart;
        return map.getDimensionSet();
    }
}
