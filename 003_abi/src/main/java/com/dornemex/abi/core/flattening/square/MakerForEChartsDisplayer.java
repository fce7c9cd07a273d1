/*
 * Flattens the cuboid into a plain grid for a displayer chart. The columns are the design's
 * dimension fields followed by its measure fields, and each dimension key gives one row of
 * formatted members and measure values. Its data property asks for no top-N and no sort field. It
 * supplies no style scripts, and its header, footer and post-processing steps do nothing.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.EChartsDisplayer;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 按照设计页面的图形保存的样式及配置，生成分析页面初始渲染需要显示的数据对象。
 */
public class MakerForEChartsDisplayer extends AbstractSimilarListMaker {
    private EChartsDisplayer getDesignModel() {
        return (EChartsDisplayer)getModel().getChartModel();
    }

    @Override
    protected FieldSet getFieldSet() {
        // Built once and cached, with dimensions first and measures after, which is the order
        // makeOneRow relies on when it walks key members and aggregators.
        if (_fieldSet == null) {

            List<AnalyticalField> allFields = new ArrayList<AnalyticalField>();
            FieldSet dimensionFieldSet = getDesignModel().getDimension();
            for (int i = 0, c = dimensionFieldSet.getFieldCount(); i < c; ++i) {
                AnalyticalField field = dimensionFieldSet.getField(i);
                allFields.add(field);
            }
            FieldSet measureFieldSet = getDesignModel().getMeasure();
            for (int i = 0, c = measureFieldSet.getFieldCount(); i < c; ++i) {
                AnalyticalField field = measureFieldSet.getField(i);
                allFields.add(field);
            }

            _fieldSet = new FieldSet();
            _fieldSet.updateFields(allFields);
        }
        return _fieldSet;
    }

    @Override
    protected IDataProperty getDataProperty() {
        if (_dataProperty == null) {
            _dataProperty = new DataProperty();
        }
        return _dataProperty;
    }

    @Override
    protected List<IExpr> getStyleExprs() {
        return null;
    }

    @Override
    protected int getColumnNumberOffset() {
        return 0;
    }

    private FieldSet _fieldSet;
    private IDataProperty _dataProperty;

    @Override
    protected void makeColumns(GridChartModel chart) {
        // Makes one column per field in field-set order, titled through the i18n context and
        // flagged when it holds a measure.
        for (int i = 0, c = getFieldSet().getFieldCount(); i < c; ++i) {
            AnalyticalField field = getFieldSet().getField(i);
            String title = field.getTitle(getI18nContext());
            GridChartModel.Column column = chart.addOneColumn();
            column.setTitle(title);
            column.setMeasure(field.isMeasure());
        }
    }

    @Override
    protected void makeOneRow(int rowNum, GridChartModel.Row row, CompositeKey dimKey) {
        Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
        // Two cursors walk the key members and the aggregator array. With fields [region, year,
        // sales], region and year take members 0 and 1, and sales takes aggregator 0. Any field
        // that is not a dimension is read as the next aggregator.
        int dimCount = 0;
        int msuCount = 0;
        for (int i = 0, c = getFieldSet().getFieldCount(); i < c; ++i) {
            AnalyticalField field = getFieldSet().getField(i);
            Object value;
            String text;
            if (field.isDimension()) {
                value = dimKey.getMember(dimCount ++);
                text = formatValue(value, field);
            }
            else {
                value = aggs[msuCount ++].getNumberValue();
                text = formatNumber((BigDecimal) value, field);
            }
            GridChartModel.Cell cell = row.addOneCell(text);
            cell.setValue(value);
            // Only measure cells get a plain-string number, which is null when the value is null.
            if (field.isMeasure()) {
                cell.setNumber(value == null ? null : ((BigDecimal) value).toPlainString());
            }
        }
    }

    @Override
    protected void makeHeaderFooter(GridChartModel chart) {
        // not implements;
    }

    @Override
    protected void postMake(GridChartModel chart) {
        // not implements;
    }

    /**
     * Returns 0 for top-N, false for ascending and null for the sort field.
     */
    private static class DataProperty implements IDataProperty {
        @Override
        public int getTopN() {
            return 0;
        }

        @Override
        public boolean isAscendent() {
            return false;
        }

        @Override
        public AnalyticalField getSortField() {
            return null;
        }
    }
}
