/*
 * Runner for the ordinary analysis of a model. Before the run it gets pushdown filters from
 * Helper.checkDimensionNecessity and hands them to the data source traversal. It pretreats
 * parent-child dimension filters when the model has filter fields. It gathers no prepared values.
 * Unlike the base default, it keeps dimension subtotals.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter.IRuntimePushdownFilter;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.engine.ParentChildDimensionFilterPretreater;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;

public class EngineRunner extends AbstractEngineRunner {

    /**
     * Set in beforeRun and read in createDataSourceTraversal, which run calls later, so it is
     * filled by the time the traversal is built.
     */
    private List<IRuntimePushdownFilter> _pushdownFilters;

    public EngineRunner(IDataSourceVisitor dataSourceVisitor, AnalyticalModel model) {
        super(dataSourceVisitor);
        // The model is set in the constructor, so the assistant structure exists before run is
        // called.
        setModel(model);
    }

    @Override
    protected void beforeRun() throws AnalysisException {
        _pushdownFilters = Helper.checkDimensionNecessity(getModel());
    }

    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) throws AnalysisException {
        pretreatParentChildDimensionFilter(dimensionFields);
    }

    @Override
    protected DataSourceTraversal createDataSourceTraversal() {
        DataSourceTraversal dataSourceTraversal = super.createDataSourceTraversal();
        dataSourceTraversal.addPushdownFilters(_pushdownFilters);
        return dataSourceTraversal;
    }

    @Override
    protected void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException {

    }

    private void pretreatParentChildDimensionFilter(List<AnalyticalField> dimensionFields) throws AnalysisException {
        // Skipped when the model has no filter set or the set has no fields.
        if (getModel().getFilterFieldSet() != null && getModel().getFilterFieldSet().getFieldCount() > 0) {
            ParentChildDimensionFilterPretreater pretreater = new ParentChildDimensionFilterPretreater();
            pretreater.pretreat(getModel(), dimensionFields, getDataSourceVisitor());
        }
    }

    @Override
    protected void initCalculationStrategy(AbstractEngine engine) {
        super.initCalculationStrategy(engine);
        engine.setSkipDimensionSubtotal(false);
    }
}
