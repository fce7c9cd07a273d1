/*
 * Builds a table whose columns are all of the view's dimensions followed by all of its measures,
 * and fits a view with at least one of either. The property turns on row numbers and the header
 * and turns off auto scroll. It then applies top-N and a sort column, which it finds by name in
 * the column set already built. That lookup is why the chart model is passed to the property step.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.Attribute;
import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Grid;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.GridChartProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid（表格）生成器
 */
class GridGenerator extends AbstractSquareGenerator {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFit(View view) {
        return isExistDimension(view) || isExistMeasure(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChart generateChartModel(View view, Context ctx) {
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
        // Dimensions come first, so a view with two dimensions and one measure gives dimension
        // columns 0 and 1 and measure column 2, each in view order.
        for (int i = 0; i < view.getDimensionCount(); i++) {
            AnalyticalField analyticalField = createDimensionField(view.getDimension(i), ctx);
            fields.add(analyticalField);
        }
        for (int i = 0; i < view.getMeasureCount(); i++) {
            AnalyticalField analyticalField = createMeasureField(view.getMeasure(i), ctx);
            fields.add(analyticalField);
        }
        FieldSet fieldSet = createFieldSet();
        fieldSet.updateFields(fields);
        Grid chart = new Grid();
        chart.setColumnSet(fieldSet);
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        GridChartProperty property = new GridChartProperty();
        property.setTitleOfRowNum("No.");
        property.setShowHeader(true);
        property.setShowRowNum(true);
        property.setAutoScroll(false);
        Attribute attr = view.getAttribute();
        // The null check happens here because the private attributeToProperty reads the attribute
        // without checking it.
        if (attr != null) {
            attributeToProperty(attr, property, chartModel);
        }

        return property;
    }

    /**
     * 属性从外部模型向内部模型转换
     *
     * @param attr 各属性
     * @param property 图表属性
     * @param chartModel 图表对象
     */
    private void attributeToProperty(Attribute attr, GridChartProperty property, AbstractChart chartModel) {
        Integer topN = attr.getTopN();
        if (topN != null && topN > 0) {
            // The grid limits top-N to 100: 150 becomes 100, while zero, a negative value or null
            // leaves it unset.
            property.setTopN(Math.min(100, topN));
        }
        String sortByField = attr.getSortByField();
        if (sortByField != null) {
            // -1 marks that no column has matched yet, and if it stays -1 no sort is set. A match
            // can be any column, whether dimension or measure.
            int measureIdx = -1;
            FieldSet fieldSet = ((Grid)chartModel).getColumnSet();
            for (int i = 0; i < fieldSet.getFieldCount(); i++) {
                // Matching is by full field name and the first matching column wins. For example,
                // a sort field equal to the name of column 2 leads to setSort(2, asc).
                if (sortByField.equals(fieldSet.getField(i).getName())) {
                    measureIdx = i;
                    break;
                }
            }
            if (measureIdx >= 0) {
                boolean sortAsc = attr.getSortAscend();
                property.setSort(measureIdx, sortAsc);
            }
        }
    }

}
