/*
 * Adapts a long-report analytical model to the generic engine. setAnalyticalModel keeps a typed
 * reference and passes the same model to the superclass, and the overridden hooks build views over
 * it for runtime filtering and subtotal planning. The nested visitor reads filter fields and
 * filters from the model's filter field set. The nested subtotal helper takes row and column
 * dimensions from the assistant structure and grand-total flags from the model. Both the model and
 * the assistant structure must be set before any hook is called, because the hooks use them
 * without null checks; MdEngineOfLonger reuses both nested classes.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;

import java.util.List;
import java.util.Set;

/**
 * 长报告计算引擎。
 * 
 */
public class EngineOfLonger extends AbstractEngine {
    
    /**
     * Kept with its concrete long-report type so the hooks can reach the filter field set and the
     * grand-total flags; the superclass holds the same object.
     */
    private AnalyticalModel _model;
    /**
     * Stays null until setModelAssistantStructure is called; createSubtotalDependance passes it on
     * as it is.
     */
    private ModelAssistantStructure _modelAssistantStructure;
    
    public void setAnalyticalModel(AnalyticalModel model)
    {
        _model = model;
        super.setAnalyticalModel(model);
    }

    public void setModelAssistantStructure(ModelAssistantStructure modelAssistantStructure)
    {
        _modelAssistantStructure = modelAssistantStructure;
    }
    
    ////////////////////////////////// 在父类中的抽象函数的具体实现 /////////////////////////////////////

    @Override
    protected AbstractRuntimeFilter.IModelVisitor createModelVisitorForRuntimeFilter(boolean isIgnoredCubeInterlineCalculation) {
        return new ModelVisitorForRuntimeFilter(_model, isIgnoredCubeInterlineCalculation);
    }

    @Override
    protected List<AnalyticalField> getFilterFields() {
        FilterFieldSet ffs = _model.getFilterFieldSet();
        // A missing filter field set gives null here, while the visitor's getFilterCount reports 0
        // for the same case.
        return ffs == null ? null : ffs.getFields();
    }

    @Override
    protected ISubtotalDependance createSubtotalDependance() {
        // The helper reads the assistant structure on each call, so a null structure fails only
        // when row or column dimensions are requested.
        return new SubtotalDependance(_model, _modelAssistantStructure);
    }

// >>> Helper class >>>
    
    static class ModelVisitorForRuntimeFilter implements AbstractRuntimeFilter.IModelVisitor
    {
        private AnalyticalModel _model;
        private boolean _isIgnoredCubeInterlineCalculation = false;
        
        public ModelVisitorForRuntimeFilter(AnalyticalModel model, boolean isIgnoredCubeInterlineCalculation)
        {
            _model = model;
            _isIgnoredCubeInterlineCalculation = isIgnoredCubeInterlineCalculation;
        }

        @Override
        public int getFilterCount() {
            FilterFieldSet ffs = _model.getFilterFieldSet();
            // A null set counts as zero filters, so a caller looping up to this count never
            // reaches getFilterField.
            return ffs == null ? 0 : ffs.getFieldCount();
        }

        @Override
        public AnalyticalField getFilterField(int idx) {
            // No null check, so idx must be below getFilterCount; a positive count already implies
            // the set exists.
            return _model.getFilterFieldSet().getField(idx);
        }

        @Override
        public AbstractAnalyticalFilter getFilter(int idx) {
            // Relies on the filters list lining up index for index with the set's fields.
            return _model.getFilterFieldSet().getFilters().get(idx);
        }

        @Override
        public boolean isContainsCubeInterlineCalculation() {
            // When the ignore flag is set this always reports false, whatever the model says.
            return _isIgnoredCubeInterlineCalculation ? false : _model.isContainsCubeInterlineCalculation();
        }

        @Override
        public Set<AnalyticalField> getCubeInterlineDimensions(AnalyticalField field) {
            return _model.getCubeInterlineDimensions(field);
        }
        
    }
    
    /**
     * Row and column dimensions come from the assistant structure, while the grand-total flags
     * come from the model itself.
     */
    static class SubtotalDependance implements ISubtotalDependance
    {
        private AnalyticalModel _model;
        private ModelAssistantStructure _modelAssistantStructure;
        
        public SubtotalDependance(AnalyticalModel model, ModelAssistantStructure mas)
        {
            _model = model;
            _modelAssistantStructure = mas;
        }

        @Override
        public List<AnalyticalField> getRowDimensionFields() {
            return _modelAssistantStructure.getRowDimensionFields();
        }

        @Override
        public List<AnalyticalField> getColumnDimensionFields() {
            return _modelAssistantStructure.getColumnDimensionFields();
        }

        @Override
        public boolean isColumnGrandTotal() {
            return _model.isColumnGrandTotal();
        }

        @Override
        public boolean isRowGrandTotal() {
            return _model.isRowGrandTotal();
        }
        
    }
}
