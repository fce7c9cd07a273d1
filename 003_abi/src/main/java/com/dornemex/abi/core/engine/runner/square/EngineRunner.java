/*
 * Runs a standard square chart query on an ordinary data source. Before the run, it gathers every
 * meta field that the chart and its filter items use, including the dependencies of calculated
 * fields. It then asks the model meta which parent-child dimensions must be held to their roots,
 * and registers one pushdown filter for each. During filter setup it pretreats parent-child
 * dimension filters, and it appends extra measures from the chart property and the beyond-marks
 * orchestrator. It also sets the data-empty-ignored flag and forces dimension subtotals on in the
 * engine's calculation strategy.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.ParentChildDimensionFilterPretreater;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.NecesaryDimensionMissingException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.BeyondMarksMeasureOrchestrator;
import com.dornemex.abi.core.model.analysis.common.SortConfigMeasureFieldAppender;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 大屏图形使用的引擎调度器
 * 把维度层级的状态过滤。
 */
public class EngineRunner extends AbstractEngineRunner {

    public EngineRunner(IDataSourceVisitor dataSourceVisitor, SquareModel model, II18nContext i18nCtx) {
        super(dataSourceVisitor, model,i18nCtx);
        setDataEmptyIgnored(true);
    }
    
    @Override
    protected void beforeRun() throws AnalysisException {
        // The necessity check runs first, so any root pushdown filters it adds are already
        // registered when the base beforeRun executes; a missing necessary dimension aborts the
        // run here.
        checkDimensionNecessity();
        super.beforeRun();
    }

    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) throws AnalysisException {
        // Only parent-child filter pretreatment happens here; measureFields is left unchanged in
        // this step.
        pretreatParentChildDimensionFilter(dimensionFields);
    }

    /**
     * Ordinary chart runs install no filter prepared-value gainer on the engine.
     */
    @Override
    protected void initFilterPreparedValueGainer(AbstractEngine engine) {
    }

    @Override
    protected void applyAdditionalMeasure(List<AnalyticalField> measureFields) {
        appendMeasuresForExecutionBeyondMarks(measureFields);
    }

    private void appendMeasuresForExecutionBeyondMarks(List<AnalyticalField> measureFields) {
        // One searcher is built and shared by both steps, so the chart property and the
        // orchestrator resolve names the same way and report lost or invalid fields to the same
        // wrapper. The chart property confirms its measures first, then the orchestrator appends.
        AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher = createMetaFieldSearcherForBeyondMarks();
        confirmAdditionalMeasuresFromChartProperty(measureFields, metaFieldSearcher);
        BeyondMarksMeasureOrchestrator.appendStandardSquare(getModel(), measureFields, metaFieldSearcher);
    }

    private AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher createMetaFieldSearcherForBeyondMarks() {
        // The data source meta is passed only when a visitor exists, otherwise null. The two
        // callbacks record the full names of lost and disabled meta fields on the multi-info
        // wrapper.
        return SortConfigMeasureFieldAppender.createBeyondMarksSquareMetaFieldSearcher(getModel(),
                getModel().getMeta(),
                (getDataSourceVisitor() != null) ? getDataSourceVisitor().getMeta() : null,
                (lostFullName) -> getMultiInfoWrapper().getLostMetaFields().add(lostFullName),
                (disabledFullName) -> getMultiInfoWrapper().getInvalidMetaFields().add(disabledFullName)
        );
    }

    private void confirmAdditionalMeasuresFromChartProperty(List<AnalyticalField> measureFields,
                                                            AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher) {
        AbstractChartProperty property = getModel().getChartModel().getChartProperty();
        // Only chart properties that implement the additional-measure provider interface
        // contribute measures; any other property leaves measureFields as it is.
        if (property instanceof AbstractChartProperty.IAdditionalMeasureProvider) {
            ((AbstractChartProperty.IAdditionalMeasureProvider) property).confirmAdditionalMeasure(measureFields, metaFieldSearcher);
        }
    }

    /**
     *  检查元数据中是否有层级元数据，如果有则把父指向为空的加到筛选中。
     * @throws NecesaryDimensionMissingException 
     */
    private void checkDimensionNecessity() throws NecesaryDimensionMissingException {
        // Maps a full name to its meta field, so dependency names of calculated fields can be
        // resolved to meta fields below.
        Map<String, MetaField> allMetaFields = getModel().getMeta().createSearchingMap();
        Set<MetaField> mfs = new HashSet<>();
        getModel().getChartModel().visitAllFields(new AbstractChart.AbstractFieldVisitor() {

            @Override
            public boolean visit(AnalyticalField field) {
                EngineRunner.this.collectUsedMetaField(allMetaFields, field.getMetaField(), mfs);
                return false;
            }
            
        });
        // Fields that appear only in a filter item also count as used, so they take part in the
        // necessity check too.
        if (getModel().getFilters() != null) {
            for (FilterItem item : getModel().getFilters()) {
                MetaField mf = item.getField().getMetaField();
                collectUsedMetaField(allMetaFields, mf, mfs);
            }
        }
        // Returns the names of parent-id fields that must be limited to root nodes, or null when
        // there are none; a missing necessary dimension is raised as
        // NecesaryDimensionMissingException.
        Collection<String> rootRepresentedParentIdFieldNames = getModel().getMeta().checkNecessaryDimension(mfs);
        if (rootRepresentedParentIdFieldNames != null) {
            Map<String, MetaField> metaFields = getModel().getMeta().createSearchingMap();
            for (String name : rootRepresentedParentIdFieldNames) {
                // 这里用字段名（<parent prop>.<child prop>），而不是带模型的简名(<parent prop>)，还不知道为啥。
                AnalyticalField field = new AnalyticalField();
                field.setName(name);
                field.setRole("dimension");
                // 直接绑定元数据。
                field.bindMetaField(metaFields.get(name));
                DiscreteFilter filter = new DiscreteFilter();
                // The (String) cast makes Arrays.asList build a one-element list that holds null;
                // without it, null would be passed as the varargs array itself.
                filter.setSelecteds(Arrays.asList((String) null)); // null 表示父指向为空的顶层节点。
                AbstractRuntimeFilter.IRuntimePushdownFilter runtimeFilter = 
                        AbstractRuntimeFilter.createDiscreteRuntimePushdownFilter(field, filter);
                // One runtime pushdown filter is added for each returned name.
                addRuntimePushdownFilter(runtimeFilter);
            }
        }
    }
    
    /**
     * Adds mf itself and, when it is a valid calculation, each name from getAllDependence looked
     * up in allMetaFields. For example, calculated C depending on A and B adds C, A and B. A name
     * that is absent from the map adds null to the set.
     */
    private void collectUsedMetaField(Map<String, MetaField> allMetaFields, MetaField mf, Set<MetaField> mfs) {
        mfs.add(mf);
        if (mf.isValidCalculation()) {
            Set<String> dependence = mf.getAllDependence();
            if (dependence != null) {
                for (String fullName : dependence) {
                    mfs.add(allMetaFields.get(fullName));
                }
            }
        }
    }
    
    /**
     *  预处理层级筛选
     */
    private void pretreatParentChildDimensionFilter(List<AnalyticalField> dimensionFields) throws AnalysisException {
        List<FilterItem> filterItems = getModel().getFilters();
        // The pretreater runs only when the model has at least one filter item; with null or empty
        // filters nothing is done.
        if (filterItems != null && !filterItems.isEmpty()) {
            ParentChildDimensionFilterPretreater pretreater = new ParentChildDimensionFilterPretreater();
            pretreater.pretreat(getModel(), dimensionFields, getDataSourceVisitor());
        }
    }

    @Override
    protected void initCalculationStrategy(AbstractEngine engine) {
        super.initCalculationStrategy(engine);
        // Runs after the base strategy setup, so subtotal skipping is forced off whatever the base
        // class chose.
        engine.setSkipDimensionSubtotal(false);
    }
}
