/*
 * Base class for the runners that build and start an analysis engine for an analytical model.
 * setModel must be called first: it prepares each filter and derives the model's assistant
 * structure from the chart type. run then goes through fixed steps. It merges the row, column and
 * cell dimensions, adds filter fields to the measures and lets the subclass set up filters. It
 * then builds an EngineOfLonger, wires the traversal, the calculation strategy and the
 * prepared-value gainers, and calls work. Subclasses change behaviour only by overriding these
 * steps; they share the model, visitor and structure held here.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.charttype.longer.AbstractChartTypeCoupler;
import com.dornemex.abi.core.charttype.longer.ChartTypeComposerFactory;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.engine.EngineOfLonger;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEngineRunner {
    private II18nContext _ctx;
    /**
     * Supplied once at construction; every traversal created by createDataSourceTraversal wraps
     * this same visitor.
     */
    private IDataSourceVisitor _dataSourceVisitor;
    private AnalyticalModel _model;
    /**
     * Derived in setModel, so it is null until a model has been set, and run would then fail on
     * it.
     */
    private ModelAssistantStructure _modelAssistantStructure;

    public AbstractEngineRunner(IDataSourceVisitor dataSourceVisitor) {
        _dataSourceVisitor = dataSourceVisitor;
    }

    public final void setI18nContext(II18nContext ctx) {
        _ctx = ctx;
    }

    protected final II18nContext getI18nContext() {
        return _ctx;
    }

    protected final IDataSourceVisitor getDataSourceVisitor() {
        return _dataSourceVisitor;
    }

    /**
     * The model must not be null, because its filter set and chart type are read straight away.
     * Each filter gets parseForBeforeRun before the structure is derived, so the structure is
     * built from filters that are already prepared.
     */
    protected void setModel(AnalyticalModel model) {
        _model = model;
        FilterFieldSet filterFieldSet = _model.getFilterFieldSet();
        if (filterFieldSet != null) {
            for (AbstractAnalyticalFilter filter : filterFieldSet.getFilters()) {
                filter.parseForBeforeRun();
            }
        }
        // The chart type picks the coupler, and that coupler decides how the model splits into
        // row, column, cell and measure fields.
        AbstractChartTypeCoupler ctc = ChartTypeComposerFactory.getInstance(getModel().getChartType());
        _modelAssistantStructure = ctc.parseAssistantStructure(_model);
    }

    protected final AnalyticalModel getModel() {
        return _model;
    }

    public ModelAssistantStructure getModelAssistantStructure() {
        return _modelAssistantStructure;
    }

    /**
     * The order matters. beforeRun comes before createDataSourceTraversal, because subclasses fill
     * state there that the traversal reads. initFilter sees the field lists before the engine
     * receives them. The prepared-value gainers come last, once the engine is fully wired.
     */
    public AbstractEngine run(ICorrespondent correspondent) throws AnalysisException {
        setupProgresser(correspondent);
        beforeRun();
        // Dimensions are collected in a fixed order: rows, then columns, then cells.
        List<AnalyticalField> dimensionFields = new ArrayList<>();
        Helper.mergeDimensions(dimensionFields, _modelAssistantStructure.getRowDimensionFields());
        Helper.mergeDimensions(dimensionFields, _modelAssistantStructure.getColumnDimensionFields());
        Helper.mergeDimensions(dimensionFields, _modelAssistantStructure.getCellDimensionFields());
        List<AnalyticalField> measureFields = _modelAssistantStructure.getMeasureFields();
        // Filter fields are merged into the measure list taken from the structure, so initFilter
        // and the engine see them as measures.
        applyFilterFieldToMeasure(measureFields);
        initFilter(dimensionFields, measureFields);
        AbstractEngine engine = createEngine();
        engine.setCorrespondent(correspondent);
        engine.setDimensionFields(dimensionFields);
        engine.setMeasureFields(measureFields);
        engine.setDataSourceTraversal(createDataSourceTraversal());
        initCalculationStrategy(engine);
        initFilterPreparedValueGainer(engine);
        engine.work();
        return engine;
    }

    /**
     * The helper gets no second argument here. Skipping dimension subtotals is the default, and
     * subclasses may reverse it after calling this.
     */
    protected void initCalculationStrategy(AbstractEngine engine) {
        CalculationStrategyHelper calculationStrategyHelper =
                new CalculationStrategyHelper(engine, null);
        engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
        engine.setSkipDimensionSubtotal(true);
    }

    /**
     * Always builds an EngineOfLonger. initEngine casts to that type, so an override that returns
     * another engine must also override initEngine.
     */
    protected AbstractEngine createEngine() {
        EngineOfLonger engine = new EngineOfLonger();
        initEngine(engine);
        return engine;
    }

    protected void initEngine(AbstractEngine engine) {
        engine.setI18nContext(getI18nContext());
        ((EngineOfLonger) engine).setAnalyticalModel(getModel());
        ((EngineOfLonger) engine).setModelAssistantStructure(_modelAssistantStructure);
    }

    protected DataSourceTraversal createDataSourceTraversal() {
        return new DataSourceTraversal(getDataSourceVisitor());
    }

    /**
     * Hook with no default action; run calls it first with the same correspondent the engine later
     * receives.
     */
    protected void setupProgresser(ICorrespondent correspondent) {
    }

    protected void beforeRun() throws AnalysisException {
    }

    /**
     * Called after the dimension and measure lists are built and before the engine exists.
     * Implementations may still add to either list.
     */
    protected abstract void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) throws AnalysisException;

    protected abstract void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException;

    // region private method

    private void applyFilterFieldToMeasure(List<AnalyticalField> measureFields) {
        // With no filter set, the measures stay as the structure gave them.
        FilterFieldSet filterSet = getModel().getFilterFieldSet();
        if (filterSet != null) {
            Helper.mergeMeasures(measureFields, filterSet.getFields());
        }
    }

    // endregion
}
