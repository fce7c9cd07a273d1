/*
 * Prepares a line chart whose x axis is the field set offered for rolling. Washing limits the x
 * axis and the series to 1 field each and picks the y axis limit from the series. Date fields on
 * the x axis and in the roll set are then made continuous. When the y axis contains a cube
 * interline calculation, rolling puts the replaced field in front of the drill path instead of
 * taking the default from the superclass.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.RollFieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Line;

import java.util.List;

class LinePreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        Line line = (Line) chart;
        return line.getXAxis();
    }
    
    @Override
    protected List<AnalyticalField> createBeRolledFieldSetFields(AnalyticalField insteadField, List<AnalyticalField> drillDownPathFields, AbstractChart chart)
    {
        // 有累计字段时，特殊处理。会把被替换字段放到下钻前置路径的第一个
        if (checkContainsCubeInterlineCalculation(((Line) chart).getYAxis()))
        {
            // The caller's list is changed in place and returned: path [A, B] with replaced field
            // X becomes [X, A, B].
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
        Line line = (Line) chart;
        washDimension(line.getXAxis(), 1);
        washDimension(line.getSeries(), 1);
        // The series is washed on the line above, so its count after washing decides the limit: 1
        // measure with a series field, or 64 without one.
        washMeasure(line.getYAxis(), line.getSeries().getFieldCount() > 0 ? 1 : 64);
        dimensionToProperty(line.getInfomationSet());

        // 日期类字段必须设成连续性的
        FieldSet xAxis = line.getXAxis();
        // This check keeps getField(0) off an empty axis, and only the first x field is made
        // continuous.
        if(xAxis.getFieldCount() > 0)
        {
            AnalyticalField field = xAxis.getField(0);
            makeDateFieldContinuous(field);
        }
        RollFieldSet rollFieldSet = line.getRoll();
        // The roll set may be null and is then skipped; otherwise every roll field is passed on.
        if(rollFieldSet != null)
        {
            for (int i = 0; i < rollFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = rollFieldSet.getField(i);
                makeDateFieldContinuous(field);
            }
        }
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        Line line = (Line) chart;
        // The chart is ready only once the y axis holds a measure.
        return line.getYAxis().getFieldCount() > 0;
    }
}
