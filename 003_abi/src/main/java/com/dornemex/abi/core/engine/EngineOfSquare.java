/*
 * Adapts a square model to the generic engine. Filters come from the model's FilterItem list,
 * where each item pairs a field with its filter. Subtotal planning depends on whether the chart
 * model is a Table. For a Table, row and column dimensions come from the table's field sets and
 * the totals come from its TableChartProperty. For any other chart, every dimension in the chart
 * becomes a row dimension, there are no column dimensions, the column grand total follows the
 * request flag and there is no row grand total. The inner classes are non-static and read _model
 * and _grandTotal from the engine on every call.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 方形模型的计算引擎类。
 *
 */
public class EngineOfSquare extends AbstractEngine {
    
    private SquareModel _model;
    /**
     * Used only when the chart model is not a Table; table charts take grand totals from their own
     * property.
     */
    private boolean _grandTotal;

    /**
     * 设置方形分析模型。
     * @param model 方形分析模型。
     * @param isGrandTotalRequest 非表格图表时是否需要列总计。
     */
    public void setAnalyticalModel(SquareModel model, boolean isGrandTotalRequest)
    {
        _model = model;
        _grandTotal = isGrandTotalRequest;
        // The superclass receives the same model object.
        super.setAnalyticalModel(model);
    }
    
    ////////////////////////////////// 在父类中的抽象函数的具体实现 /////////////////////////////////////
    
    @Override
    protected AbstractRuntimeFilter.IModelVisitor createModelVisitorForRuntimeFilter(boolean isIgnoredCubeInterlineCalculation) {
        return new ModelVisitorForRuntimeFilter(isIgnoredCubeInterlineCalculation);
    }

    @Override
    protected List<AnalyticalField> getFilterFields() {
        // A null item list gives null; an empty list gives an empty field list. Otherwise each
        // item's field is copied in the original order.
        List<FilterItem> items = _model.getFilters();
        if (items == null) {
            return null;
        }
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>(items.size());
        for (FilterItem item : items) {
            fields.add(item.getField());
        }
        return fields;
    }

    @Override
    protected ISubtotalDependance createSubtotalDependance() {
        // The helper keeps no state of its own and asks the engine's current model on each call.
        return new SubtotalDependence();
    }

// >>> Helper class >>>
    
    private class ModelVisitorForRuntimeFilter implements AbstractRuntimeFilter.IModelVisitor
    {
        private boolean _isIgnoredCubeInterlineCalculation = false;
        
        public ModelVisitorForRuntimeFilter(boolean isIgnoredCubeInterlineCalculation)
        {
            _isIgnoredCubeInterlineCalculation = isIgnoredCubeInterlineCalculation;
        }

        @Override
        public int getFilterCount() {
            List<FilterItem> filters = _model.getFilters();
            return filters == null ? 0 : filters.size();
        }

        @Override
        public AnalyticalField getFilterField(int idx) {
            // Same indexing as _model.getFilters(), so idx must be below getFilterCount.
            return _model.getFilters().get(idx).getField();
        }

        @Override
        public AbstractAnalyticalFilter getFilter(int idx) {
            return _model.getFilters().get(idx).getFilter();
        }

        @Override
        public boolean isContainsCubeInterlineCalculation() {
            // The ignore flag forces false; otherwise the model decides.
            return _isIgnoredCubeInterlineCalculation ? false : _model.isContainsCubeInterlineCalculation();
        }

        @Override
        public Set<AnalyticalField> getCubeInterlineDimensions(AnalyticalField field) {
            return _model.getCubeInterlineDimensions(field);
        }
        
    }
    
    private class SubtotalDependence implements ISubtotalDependance
    {

        @Override
        public List<AnalyticalField> getRowDimensionFields() {
            // The chart type is checked on each call, so the branch follows the model as it is
            // now.
            if (_model.getChartModel() instanceof Table) {
                Table table = (Table) _model.getChartModel();
                TableChartProperty prop = getTableProperty();
                // Row dimensions take their subtotal switch from the column total config, and
                // column dimensions take theirs from the row total config.
                return collectTableDimFields(table.getRow(), prop.getColumnTotalConfig().isSubtotal());
            }
            else {
                // For non-table charts, every dimension field in the chart counts as a row
                // dimension, measures excluded.
                return collectAllDimFields();
            }
        }

        @Override
        public List<AnalyticalField> getColumnDimensionFields() {
            if (_model.getChartModel() instanceof Table) {
                Table table = (Table) _model.getChartModel();
                TableChartProperty prop = getTableProperty();
                return collectTableDimFields(table.getColumn(), prop.getRowTotalConfig().isSubtotal());
            }
            else {
                // A new empty list on each call, so callers may modify it.
                return new ArrayList<AnalyticalField>();
            }
        }

        @Override
        public boolean isColumnGrandTotal() {
            if (_model.getChartModel() instanceof Table) {
                return getTableProperty().getColumnTotalConfig().isGrandTotal();
            }
            else {
                // Comes from the isGrandTotalRequest argument given to setAnalyticalModel.
                return _grandTotal;
            }
        }

        @Override
        public boolean isRowGrandTotal() {
            if (_model.getChartModel() instanceof Table) {
                return getTableProperty().getRowTotalConfig().isGrandTotal();
            }
            else {
                return false;
            }
        }
        
        private TableChartProperty getTableProperty()
        {
            // The cast assumes a Table's property is a TableChartProperty; it is only called from
            // the Table branches.
            return (TableChartProperty) _model.getChartModel().getChartProperty();
        }
        
        private List<AnalyticalField> collectTableDimFields(FieldSet fieldSet, boolean subtotalEnabled)
        {
            // Keeps only dimensions, in field-set order; with none the list is empty and the
            // second loop does nothing.
            List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
            for (int i = 0; i < fieldSet.getFieldCount(); i++) {
                AnalyticalField field = fieldSet.getField(i);
                if (field.isDimension()) {
                    fields.add(field);
                }
            }
            // The showSubtotal flags are rewritten on the collected field objects. Example: dims
            // [A,B,C] with subtotalEnabled true, A true, B false gives A true, B false, C false;
            // with subtotalEnabled false, all three become false.
            for (int i = 0; i < fields.size(); i++) {
                if (i == fields.size() - 1) {
                    //最后一级维度强制不小计
                    fields.get(i).setShowSubtotal(false);
                }
                else {
                    //其它维度：仅当表格开启小计且字段自身要求小计时才小计
                    fields.get(i).setShowSubtotal(subtotalEnabled && fields.get(i).isShowSubtotal());
                }
            }
            return fields;
        }
        
        private List<AnalyticalField> collectAllDimFields()
        {
            final List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
            // Measures are skipped and dimensions are added in visiting order.
            _model.getChartModel().visitAllFields(new AbstractChart.AbstractFieldVisitor() {
                @Override
                public boolean visit(AnalyticalField field) {
                    if (field.isDimension()) {
                        fields.add(field);
                    }
                    return false;
                }
                
            });
            return fields;
        }
        
    }
}
