/*
 * Runs the engine's main and subtotal calculations as queries against a direct data source. Each
 * call builds a join graph from the data source relations, assembles a QueryPlan from the engine's
 * fields and filters, executes it through QueryEngineUtils, and passes results to a result
 * processor built around the cuboid. traversalData caches the plan's pre and post filters, and
 * execSubtotal reapplies them to its own plan, so traversalData must run first on the same
 * instance. Join graph state is cleared in a finally block after each call, and query errors
 * surface as AnalysisException with the same error code.
 */
package com.dornemex.abi.core.engine.pushdown;

import com.dornemex.abi.common.function.BiConsumerWithException;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.QueryPlanCreator;
import com.dornemex.abi.core.engine.SubCuboidCalculater;
import com.dornemex.abi.core.engine.query.QueryResultProcess;
import com.dornemex.abi.core.engine.query.QueryResultProcessSummary;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.CompiledFormula;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.exception.QueryException;
import com.dornemex.abi.query.api.result.ResultProcessor;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQL 下推计算策略实现
 */
public class SqlPushdownCalculationStrategy implements CalculationStrategy {

    private final AbstractEngine abstractEngine;
    private final IDirectDataSourceProvider dataSourceInfoProvider;
    
    // 缓存的过滤器
    private List<CompiledFormula> preFilters;
    /**
     * Set by traversalData from the built plan, and null until then.
     */
    private List<CompiledFormula> postFilters;

    public SqlPushdownCalculationStrategy(AbstractEngine abstractEngine, IDirectDataSourceProvider dataSourceInfoProvider) {
        this.abstractEngine = abstractEngine;
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    // ========== CalculationStrategy 接口实现 ==========

    @Override
    public void traversalData(List<AbstractRuntimeFilter.IRuntimePushdownFilter> moreFilters) throws AnalysisException {
        try {
            // 构建 JoinGraph
            JoinGraph.builtJoinGraph(abstractEngine.getDataSourceTraversal().getDataSourceVisitor().getMeta().getRelations());
            
            // 创建 QueryPlan
            Cuboid cuboid = abstractEngine.getCuboid();
            AbstractRuntimeFilter.IModelVisitor visitor = abstractEngine.createModelVisitorForRuntimeFilter();

            // The plan combines dimensions, measures and additional fields with filters from the
            // model visitor and cuboid. It also adds a top-N pagination hint that depends on
            // whether dimension subtotals are skipped, the caller's extra filters, and the
            // traversal's runtime pushdown filters.
            QueryPlanCreator queryPlanCreator = QueryPlanCreator.create()
                    .addDimension(abstractEngine.getDimensionFields())
                    .addMeasure(abstractEngine.getMeasureFields())
                    .addMeasure(abstractEngine.getAdditionalFields())
                    .processFilter(visitor, cuboid)
                    .applyTopNPass1PaginationHint(visitor, abstractEngine.isSkipDimensionSubtotal())
                    .addFilter(moreFilters)
                    .addFilter(abstractEngine.getDataSourceTraversal().getRuntimePushdownFilters());

            QueryPlan queryPlan = queryPlanCreator.build();
            // Cached so that subtotal queries use the same filtering as the main query.
            this.preFilters = queryPlan.getFilters();
            this.postFilters = queryPlan.getPostFilters();
            
            // 应用明细模式配置
            configureDetailModeIfNeeded(queryPlan);
            
            // 创建 ResultProcessor
            ResultProcessor resultProcessor = new QueryResultProcess(
                cuboid,
                abstractEngine.getDsFilterPreparedValueGainers(), 
                null
            );
            // 执行查询
            QueryEngineUtils.calc(queryPlan, dataSourceInfoProvider, resultProcessor);
            
        } catch (QueryException queryException) {
            // Only QueryException is converted, keeping its error code; other exceptions pass
            // through.
            throw new AnalysisException(queryException, queryException.getErrorCode());
        } finally {
            // Runs on success and on any exception.
            JoinGraph.clear();
        }
    }

    @Override
    public void execSubtotal(SubCuboidCalculater scc) throws AnalysisException {
        try {
            // Built again for the subtotal query, because traversalData cleared it in its finally
            // block.
            JoinGraph.builtJoinGraph(abstractEngine.getDataSourceTraversal().getDataSourceVisitor().getMeta().getRelations());
            
            Cuboid cuboid = scc.makeSubCuboid();
            
            // 筛选可下推的度量字段（未设置自定义汇总的度量）
            List<AnalyticalField> measureCuboidFields = cuboid.getMeasureFields();
            Set<Integer> measuresIntercepted = new HashSet<>();
            List<AnalyticalField> measureFields = new ArrayList<>();
            
            // Measures without a custom total are queried here and their indexes recorded; for
            // example, measures [a, b with custom total, c] give indexes {0,2} and query fields
            // [a, c].
            for (int i = 0, size = measureCuboidFields.size(); i < size; i++) {
                AnalyticalField field = measureCuboidFields.get(i);
                if (field.getTotalUsing() == null) {
                    measuresIntercepted.add(i);
                    measureFields.add(field);
                }
            }

            // Built without the visitor filters; filtering comes only from the cached pre and post
            // filters applied next, which are null if traversalData has not run.
            QueryPlan queryPlan = QueryPlanCreator.create()
                    .addDimension(abstractEngine.getDimensionFields())
                    .addMeasure(measureFields)
                    .addMeasure(abstractEngine.getAdditionalFields())
                    .build();

            // 应用缓存的过滤器
            applyFilters(queryPlan);
            
            boolean[] dimensionSummarySettings = scc.getDimensionTag();
            // The aligned tag goes into the plan, while the result processor gets the subtotal
            // calculator's original tag.
            boolean[] dimensionSummarySettingsReset = QueryPlanCreator.alignDimensionSummaryTagWithQueryDimensions(abstractEngine.getDimensionFields(), dimensionSummarySettings);
            queryPlan.setDimensionSummarySettings(dimensionSummarySettingsReset);

            // 创建支持 Summary 的 ResultProcessor
            ResultProcessor resultProcessor = new QueryResultProcessSummary(
                abstractEngine.getCuboid(),
                cuboid,
                dimensionSummarySettings
            );
            
            QueryEngineUtils.calc(queryPlan, dataSourceInfoProvider, resultProcessor);

            // 处理未下推的度量字段
            if (measureCuboidFields.size() != measuresIntercepted.size()) {
                // Runs only when some measure has a custom total, as in the example above where 2
                // of 3 were queried; the calculator then produces the rest, given the queried
                // indexes.
                scc.generateSubCuboid(abstractEngine.getEliminationProcessor(), measuresIntercepted);
            }
        } catch (QueryException queryException) {
            throw new AnalysisException(queryException, queryException.getErrorCode());
        } finally {
            JoinGraph.clear();
        }
    }

    @Override
    public void initGainers(AbstractEngine abstractEngine,
                            List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers,
                            BiConsumerWithException<AbstractEngine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer>, AnalysisException> gainersWithEngineCallback) throws AnalysisException {
        // Stores the gainers on the engine and ignores the callback.
        abstractEngine.setFilterPreparedValueGainer(gainers);
    }
    private void configureDetailModeIfNeeded(QueryPlan queryPlan) {
        // A non-null detail interceptor switches the main query to detail mode; subtotal plans
        // never get this setting.
        if (abstractEngine.getDataDetailIntercepter() != null) {
            queryPlan.setQueryMode(QueryPlan.QueryModeSelector.DETAIL);
        }
    }
    
    private void applyFilters(QueryPlan queryPlan) {
        preFilters.forEach(queryPlan::addFilter);
        postFilters.forEach(queryPlan::addPostFilter);
    }
}
