/*
 * Long-report engine built on AbstractMdEngine. It reuses EngineOfLonger's runtime-filter visitor
 * and subtotal helper for the shared hooks and adds the multidimensional ones. Row and column
 * dimensions come from the assistant structure, and saved tree expand states are split into row
 * and column expand lists. visualDimensionFilter gathers the discrete filters on the same
 * parent-child dimension and intersects their selected IDs. The model and the assistant structure
 * must both be set before any hook is called.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 长报告基于AbstractMdEngine的计算引擎类。
 * 
 */
public class MdEngineOfLonger extends AbstractMdEngine {
    
    private AnalyticalModel _model;
    private ModelAssistantStructure _modelAssistantStructure;
    
    public void setAnalyticalModel(AnalyticalModel model)
    {
        _model = model;
        // The superclass receives the same model object this class keeps.
        super.setAnalyticalModel(model);
    }

    public void setModelAssistantStructure(ModelAssistantStructure modelAssistantStructure)
    {
        _modelAssistantStructure = modelAssistantStructure;
    }
    
    /**
     * 获取长报告的辅助表头结构模型。
     * @return 辅助表头结构模型。
     */
    public ModelAssistantStructure getModelAssistantStructure()
    {
        return _modelAssistantStructure;
    }
    
    ////////////////////////////////// 在父类中的抽象函数的具体实现 /////////////////////////////////////

    @Override
    protected AbstractRuntimeFilter.IModelVisitor createModelVisitorForRuntimeFilter(boolean isIgnoredCubeInterlineCalculation) {
        return new EngineOfLonger.ModelVisitorForRuntimeFilter(_model, isIgnoredCubeInterlineCalculation);
    }

    @Override
    protected List<AnalyticalField> getFilterFields() {
        FilterFieldSet ffs = _model.getFilterFieldSet();
        return ffs == null ? null : ffs.getFields();
    }

    @Override
    protected AbstractEngine.ISubtotalDependance createSubtotalDependance() {
        return new EngineOfLonger.SubtotalDependance(_model, _modelAssistantStructure);
    }

    @Override
    protected List<AnalyticalField> getRowDimensions() {
        return _modelAssistantStructure.getRowDimensionFields();
    }

    @Override
    protected List<AnalyticalField> getColumnDimensions() {
        return _modelAssistantStructure.getColumnDimensionFields();
    }

    @Override
    protected void initTreeExpandState(List<Expand> rowExpands, List<Expand> columnExpands) {
        // Only expanded states become Expand entries; collapsed ones are dropped. Entries are
        // appended to the caller's lists.
        List<ExhibitionStatus.TreeExpandState> all = _model.getTreeExpandStates();
        Expand expand;
        for (ExhibitionStatus.TreeExpandState state : all) {
            if (state.isExpanded()) {
                expand = new Expand(state.getKeys());
                // Horizontal states go to the column list and all others to the row list.
                if (state.isHorizontal()) {
                    columnExpands.add(expand);
                }
                else {
                    rowExpands.add(expand);
                }
            }
        }
    }

    @Override
    protected Set<String> visualDimensionFilter(AnalyticalField pcdField) {
        final List<DiscreteFilter> filters = new ArrayList<DiscreteFilter>();
        // Filters count as the same parent-child dimension when their ID fields share a full name,
        // even if the fields themselves differ.
        final String pcdIdMf = pcdField.getParentChildDimensionIdField().getFullName();
        _model.visitFilters(new AbstractQingModel.IFilterVisitor() {
            
            @Override
            public void visit(AnalyticalField field, AbstractAnalyticalFilter filter) {
                if (field.isParentChildDimension() && filter instanceof DiscreteFilter) {
                    if (pcdIdMf.equals(field.getParentChildDimensionIdField().getFullName())) {
                        filters.add((DiscreteFilter) filter);
                    }
                }
            }
        });
        if (filters.isEmpty()) {
            // Null means no discrete filter targets this dimension.
            return null;
        }
        else {
            return mergeFiltersSelectedIds(filters);
        }
    }
    
    /**
     * 将同一个父子维度（体现在组合维度中只是ID字段的差异）多个的情况进行交集取值。
     * @param filters 待合并的多个筛选规则。
     * @return 交集结果。
     */
    private Set<String> mergeFiltersSelectedIds(List<DiscreteFilter> filters) {
        // Filters that accept everything are skipped, so the result stays null if all of them
        // accept everything. Example: selections {a,b,c} and {b,c,d} give {b,c}.
        Set<String> result = null;
        for (DiscreteFilter filter : filters) {
            if (!filter.isAllAccepted()) {
                if (filter.isExclude()) {
                    // Thrown only for an exclude filter that does not accept everything.
                    throw new RuntimeException("'Exclude' is not supported.");
                }
                Set<String> searcher = createSearcher(filter.getSelecteds());
                if (result == null) {
                    result = searcher;
                }
                else {
                    // The first restricting filter's set is narrowed in place, keeping only values
                    // the next filter also selects.
                    Iterator<String> it = result.iterator();
                    while (it.hasNext()) {
                        String value = it.next();
                        if (!searcher.contains(value)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return result;
    }
    
    private static Set<String> createSearcher(List<String> selecteds) {
        // Duplicate selections collapse into one entry.
        Set<String> searcher = new HashSet<String>();
        for (String value : selecteds) {
            searcher.add(value);
        }
        return searcher;
    }
}
