/*
 * Prepares an area chart for analysis by passing its X axis and series to washDimension, its Y
 * axis to washMeasure with a limit set by the series, and its information set to
 * dimensionToProperty, then passing date fields to makeDateFieldContinuous. The overrides are
 * hooks called by AbstractChartPreprocessor: which field set is rolled, how its field list is
 * rebuilt, and whether the chart has enough fields.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.RollFieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Area;

import java.util.List;

/**
 * Area chart preprocessor. The X axis is the field set to be rolled.
 */
class AreaPreprocessor extends AbstractChartPreprocessor
{
    /**
     * The X axis is the rolled set; the cast assumes the base class only hands this preprocessor
     * an Area.
     */
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        Area area = (Area) chart;
        return area.getXAxis();
    }
    
    @Override
    protected List<AnalyticalField> createBeRolledFieldSetFields(AnalyticalField insteadField, List<AnalyticalField> drillDownPathFields, AbstractChart chart)
    {
        // 有累计字段时，特殊处理。会把被替换字段放到下钻前置路径的第一个
        Area area = (Area) chart;       
        // The check looks at the Y-axis measures, not at the X axis being rolled; without such a
        // calculation the base class builds the list.
        if (checkContainsCubeInterlineCalculation(area.getYAxis()))
        {
            // This changes the caller's list and returns it, with the replaced field now at index
            // 0.
            drillDownPathFields.add(0, insteadField);
            return drillDownPathFields;
        }
        else
        {
            return super.createBeRolledFieldSetFields(insteadField, drillDownPathFields, chart);
        }
    }

    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        Area area = (Area) chart;
        washDimension(area.getXAxis(), 1);
        washDimension(area.getSeries(), 1);
        // The series is washed first, so this uses its washed count. The limit is 1 with a series
        // and 64 without one.
        washMeasure(area.getYAxis(), area.getSeries().getFieldCount() > 0 ? 1 : 64);
        dimensionToProperty(area.getInfomationSet());

        // 日期类字段必须设成连续性的
        FieldSet xAxis = area.getXAxis();
        if(xAxis.getFieldCount() > 0)
        {
            // Only the first X-axis field is handled here. The roll set may be null, and when
            // present every field in it is handled.
            AnalyticalField field = xAxis.getField(0);
            makeDateFieldContinuous(field);
        }
        RollFieldSet rollFieldSet = area.getRoll();
        if(rollFieldSet != null)
        {
            for (int i = 0; i < rollFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = rollFieldSet.getField(i);
                makeDateFieldContinuous(field);
            }
        }
    }

    /**
     * One Y-axis measure is enough; the X axis, series and roll set may all be empty.
     */
    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        Area area = (Area) chart;
        return area.getYAxis().getFieldCount() > 0;
    }
    
}
