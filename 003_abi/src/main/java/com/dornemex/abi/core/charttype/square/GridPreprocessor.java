/*
 * Prepares a table whose columns form a single field set. The sort measure and the linked source
 * dimension are first looked up by their stored indexes, and the columns are then washed with a
 * limit of 20. Either reference is cleared when its field is no longer among the columns. Doing
 * the index lookups before washing means the indexes are read against the columns as configured.
 * The grid is ready when it has any column.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Grid;
import com.dornemex.abi.core.model.analysis.square.chart.property.GridChartProperty;

public class GridPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        return null;
    }

    @Override
    protected void preprocessChart(AbstractChart chart)
    {
        Grid grid = (Grid) chart;
        final FieldSet allFieldSet = grid.getColumnSet();
        GridChartProperty property = (GridChartProperty) grid.getChartProperty();
        // 找到指标上的排序字段
        if (property.isNeedSort())
        {
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                // The sort field is set only for an in-range index that points at a measure;
                // otherwise the sort field the property already held is left as it is.
                if (i == property.getSortFieldIndex() && field.isMeasure())
                {
                    property.setSortField(field);
                }
            }
        }
        // 找到指定相关联的维度字段，可以为空
        if (property.isAffectionSrcFieldConfiged())
        {
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                // A dimension must sit at the stored index, so index 0 over [measure, dimension]
                // binds nothing.
                if (i == property.getAffectionSrcFieldIndex() && field.isDimension())
                {
                    property.setAffectionSrcField(field);
                }
            }
        }
        // 字段过滤
        washDimensionAndMeasure(allFieldSet, 20);
        
        if (property.isNeedSort())
        {
            // 指标排序字段被删除处理
            boolean isSortFieldValid = false;    
            // Fields are compared by identity, so only the same object, still present after
            // washing, keeps the sort field.
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                if(field == property.getSortField() )
                {
                    isSortFieldValid = true;
                    break;
                }
            }
            if(!isSortFieldValid)
            {
                property.setSortField(null);
            }
        }
        if(property.isAffectionSrcFieldConfiged())
        {
            boolean isSrcFieldValid = false;
            // The same identity test applies to the linked source dimension: a reference washed
            // out of the columns becomes null.
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                if(field == property.getAffectionSrcField() )
                {
                    isSrcFieldValid = true;
                    break;
                }
            }
            if(!isSrcFieldValid)
            {
                property.setAffectionSrcField(null);
            }
        }
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        Grid grid = (Grid) chart;
        // Columns that are all dimensions are enough.
        return grid.getColumnSet().getFieldCount() > 0;
    }
}
