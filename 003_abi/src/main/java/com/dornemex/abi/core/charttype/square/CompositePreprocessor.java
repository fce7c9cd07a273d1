/*
 * Prepares a combined chart with an x axis, left and right y axes and a left series.
 * preprocessChart washes each field set with its own limit, readiness needs a measure on both y
 * axes, and rePreprocessChart uses the Middle to flag the first x field for subtotals or to
 * request a grand total.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.CompositeChart;

class CompositePreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        CompositeChart composite = (CompositeChart) chart;
        // The x axis is the field set offered for rolling.
        return composite.getXAxis();
    }
    
    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        CompositeChart composite = (CompositeChart) chart;
        washDimension(composite.getXAxis(), 1);                                                  //x轴
        // The left series is read here, before it is washed a few lines below, so its raw count
        // picks the limit: any series field gives 1 and none gives 32.
        washMeasure(composite.getLeftYAxis(), composite.getLeftSeries().getFieldCount() > 0 ? 1 : 32); //左y轴
        washMeasure(composite.getRightYAxis(), 32);
        //拖入了系列，则系列最多支持一个，其他则支持n个。
        washDimension(composite.getLeftSeries(), 1);  //左侧柱形对应的系列
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        CompositeChart composite = (CompositeChart) chart;
        // Both axes must hold a field, so a measure on one side only is not enough.
        return composite.getLeftYAxis().getFieldCount() > 0 && composite.getRightYAxis().getFieldCount() > 0;
    }

    @Override
    protected void rePreprocessChart(AbstractChart chart, Middle middle)
    {
        CompositeChart composite = (CompositeChart) chart;
        // Only the first x field is flagged, and later x fields keep their own setting.
        if (composite.getXAxis().getFieldCount() > 0)
        {
            // X轴有字段时，X轴始终要显示小计。
            composite.getXAxis().getField(0).setShowSubtotal(true);
        }
        else
        {
            // X轴无字段时，请求总计
            middle.requestGrandTotal();
        }
    }
}
