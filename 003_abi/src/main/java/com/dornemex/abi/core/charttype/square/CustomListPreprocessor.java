/*
 * Prepares a free-layout list whose settings live in a CustomListChartProperty. It resolves the
 * sort measure, the linked source dimension and each content area's bound field from stored
 * indexes into the list's one field set. It then washes that set and clears any resolved reference
 * whose field is no longer in it. The later checks compare with == rather than equals.
 * rePreprocessChart asks the Middle for a grand total when a head or tail panel exists.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.CustomList;
import com.dornemex.abi.core.model.analysis.square.chart.property.CustomListChartProperty;

class CustomListPreprocessor extends AbstractChartPreprocessor
{
    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart)
    {
        // null is returned, so no field set of this chart is offered for rolling.
        return null;
    }

    @Override
    protected void preprocessChart(final AbstractChart chart)
    {
        CustomList customList = (CustomList) chart;
        final FieldSet allFieldSet = customList.getFieldSet();
        CustomListChartProperty property = (CustomListChartProperty) customList.getChartProperty();
        // 找到指标上的排序字段
        if (property.isNeedSort())
        {
            // The sort field is set only when the index is in range and points at a measure.
            // Otherwise the property keeps the sort field it already held, and the check after
            // washing may then clear it.
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                if (i == property.getSortFieldIndex() && field.isMeasure())
                {
                    property.setSortField(field);
                }
            }
        }
        // 找到指定相关联的维度字段，可以为空
        if (property.isAffectionSrcFieldConfiged())
        {
            // As with the sort field, a dimension must sit at the stored index; for example, index
            // 2 over [dimension, measure, dimension] binds the third field.
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                if (i == property.getAffectionSrcFieldIndex() && field.isDimension())
                {
                    property.setAffectionSrcField(field);
                }
            }
        }

        // 按索引为所有值格子绑定字段，索引无效时置空
        property.visitAllContentArea(new CustomListChartProperty.IVisitor()
        {
            @Override
            public void visit(CustomListChartProperty.ContentPanel owner, int idx, CustomListChartProperty.ContentArea area)
            {
                AnalyticalField field = null;
                // The index is an Integer that may be null. A null or negative index, or one that
                // is greater than or equal to the field count, leaves the area with a null bound
                // field; with 3 fields, index 3 unbinds the area.
                if (area.getBindFieldIndex() != null && area.getBindFieldIndex() >= 0
                        && area.getBindFieldIndex() < allFieldSet.getFieldCount())
                {
                    int fieldIdx = area.getBindFieldIndex();
                    field = allFieldSet.getField(fieldIdx);
                }
                area.setBoundField(field);
            }
        });
        // 字段过滤
        washDimensionAndMeasure(allFieldSet, 64);
        if (property.isNeedSort())
        {
            // 指标排序字段被删除处理
            boolean isSortFieldValid = false;
            // This is an identity search: the sort field survives only if that very object is
            // still in the set, and otherwise it becomes null.
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                if (field == property.getSortField())
                {
                    isSortFieldValid = true;
                    break;
                }
            }
            if (!isSortFieldValid)
            {
                property.setSortField(null);
            }
        }
        if (property.isAffectionSrcFieldConfiged())
        {
            boolean isSrcFieldValid = false;
            // The same identity check is applied to the linked source dimension.
            for (int i = 0; i < allFieldSet.getFieldCount(); i++)
            {
                AnalyticalField field = allFieldSet.getField(i);
                if (field == property.getAffectionSrcField())
                {
                    isSrcFieldValid = true;
                    break;
                }
            }
            if (!isSrcFieldValid)
            {
                property.setAffectionSrcField(null);
            }
        }
        // 网格上的字段被删除的处理

        property.visitAllContentArea(new CustomListChartProperty.IVisitor()
        {
            @Override
            public void visit(CustomListChartProperty.ContentPanel owner, int idx, CustomListChartProperty.ContentArea area)
            {
                // 发现一个上次预处理后存在的字段还存在，该字段就有存在理由
                boolean found = false;
                // Each area is checked against the washed set by identity, and an area whose field
                // was washed out becomes unbound.
                for (int i = 0; i < allFieldSet.getFieldCount(); i++)
                {
                    AnalyticalField field = allFieldSet.getField(i);
                    if (field == area.getBoundField())
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    area.setBoundField(null);
                }
            }
        });
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart)
    {
        CustomList customList = (CustomList) chart;
        // Any field, measure or dimension, makes the list ready.
        return customList.getFieldSet().getFieldCount() > 0;
    }

    @Override
    protected void rePreprocessChart(AbstractChart chart, Middle middle)
    {
        CustomListChartProperty property = (CustomListChartProperty) chart.getChartProperty();
        // Either panel on its own is enough to request the grand total.
        if (property.getHeadPanel() != null || property.getTailPanel() != null)
        {
            // 有列头或列尾时就需要查询总计
            middle.requestGrandTotal();
        }
    }
}
