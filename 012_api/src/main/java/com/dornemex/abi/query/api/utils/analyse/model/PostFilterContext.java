/*
 * Links each post-filter formula to the grain query plans that compute the measures it aggregates.
 * analysePostFilterToQueryPlan resets three maps and collects the aggregation function expressions
 * of every filter. It turns each expression's encoded text into a MeasureQueryField through the
 * given QueryPlan, then maps each measure to the first grain plan in the list that holds that very
 * object. Finally it attaches itself to every grain plan, so each plan can later ask which plan
 * owns a measure and which plans the filters use.
 */
package com.dornemex.abi.query.api.utils.analyse.model;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.query.api.common.exp.func.AggregationFunctionExpr;
import com.dornemex.abi.query.api.common.query.CompiledFormula;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.utils.visitor.FunctionExprExtractor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PostFilterContext {
    private final List<CompiledFormula> postFilters;
    // 后过滤筛选任务中的后过滤公式引用情况
    // 指标名称与指标字段匹配
    private Map<String, MeasureQueryField> fieldNameToMeasure;
    // 指标与包含该指标的GrainQueryPlan的匹配
    private Map<MeasureQueryField, GrainQueryPlan> measureToGrainQueryPlan;
    // 后过滤中包含指标的GrainQueryPlan集合
    private Set<GrainQueryPlan> usedQueryPlans;

    public PostFilterContext(List<CompiledFormula> postFilters) {
        this.postFilters = postFilters;
    }

    /**
     * The maps stay null until analysePostFilterToQueryPlan has run with at least one post-filter,
     * so these getters expect that call first.
     */
    public GrainQueryPlan getGrainQueryPlan(MeasureQueryField measureQueryField) {
        return measureToGrainQueryPlan.get(measureQueryField);
    }

    public MeasureQueryField getMeasure(String fieldName) {
        return fieldNameToMeasure.get(fieldName);
    }

    public Set<GrainQueryPlan> getUsedQueryPlans() {
        return usedQueryPlans;
    }

    public List<CompiledFormula> getPostFilters() {
        return postFilters;
    }

    public void analysePostFilterToQueryPlan(QueryPlan queryPlan, List<GrainQueryPlan> grainQueryPlans) {
        // With no post-filters the maps stay unset and no grain plan gets this context.
        if (postFilters.isEmpty()) {
            return;
        }
        // 初始化映射
        initializeMappings();

        // 分析每一个后过滤
        for (CompiledFormula postFilter : postFilters) {
            analyseSinglePostFilter(postFilter, queryPlan, grainQueryPlans);
        }

        // 将修改后的信息设置回每个GrainQueryPlan
        attachContextToGrainQueryPlans(grainQueryPlans);
    }

    /**
     * 初始化映射结构
     */
    private void initializeMappings() {
        // New maps are made on each analysis, so the results of an earlier call are dropped.
        usedQueryPlans = new HashSet<>();
        fieldNameToMeasure = new HashMap<>();
        measureToGrainQueryPlan = new HashMap<>();
    }

    /**
     * 分析单个后过滤
     */
    private void analyseSinglePostFilter(CompiledFormula postFilter, QueryPlan queryPlan, List<GrainQueryPlan> grainQueryPlans) {
        // 提取后过滤公式中使用的指标
        Set<MeasureQueryField> usedMeasures = extractUsedMeasures(postFilter, queryPlan);

        // 找到包含这些指标的GrainQueryPlan
        for (MeasureQueryField measure : usedMeasures) {
            findOrMapMeasureToPlan(measure, grainQueryPlans);
        }
    }

    /**
     * 找到或映射指标到GrainQueryPlan
     */
    private void findOrMapMeasureToPlan(MeasureQueryField measure, List<GrainQueryPlan> grainQueryPlans) {
        // 检查是否已经有映射
        if (measureToGrainQueryPlan.containsKey(measure)) {
            // 已存在，无需再次查找
            measureToGrainQueryPlan.get(measure);
            // A measure that is already mapped keeps the first plan found for it.
            return;
        }

        // 查找包含该指标的GrainQueryPlan
        GrainQueryPlan sourcePlan = findGrainQueryPlanContainingMeasure(measure, grainQueryPlans);
        // A measure that no grain plan holds is left unmapped and adds no plan to usedQueryPlans.
        if (sourcePlan != null) {
            measureToGrainQueryPlan.put(measure, sourcePlan);
            usedQueryPlans.add(sourcePlan);
        }
    }

    /**
     * 将结果保存回grain查询计划
     */
    private void attachContextToGrainQueryPlans(List<GrainQueryPlan> grainQueryPlans) {
        for (GrainQueryPlan grainQueryPlan : grainQueryPlans) {
            // Every grain plan receives this context, whether or not the filters use it.
            grainQueryPlan.setPostFilterContext(this);
        }
    }

    /**
     * 在GrainQueryPlan列表中找到包含目标指标的计划
     *
     * @param targetMeasure  目标指标
     * @param grainQueryPlans GrainQueryPlan列表
     * @return 包含目标指标的GrainQueryPlan，如果没有满足要求的则返回null
     */
    private GrainQueryPlan findGrainQueryPlanContainingMeasure(
            MeasureQueryField targetMeasure, List<GrainQueryPlan> grainQueryPlans) {

        for (GrainQueryPlan grainQueryPlan : grainQueryPlans) {
            if (containsMeasure(grainQueryPlan, targetMeasure)) {
                // List order decides: the first plan that holds the measure wins.
                return grainQueryPlan;
            }
        }

        return null;
    }

    /**
     * 判断GrainQueryPlan是否包含指定指标
     *
     * @param grainQueryPlan 要检查的GrainQueryPlan
     * @param targetMeasure  目标指标
     * @return 是否包含指定指标
     */
    private boolean containsMeasure(GrainQueryPlan grainQueryPlan, MeasureQueryField targetMeasure) {
        // Compares by reference, so the measure must be the same object the grain plan holds, not
        // an equal copy.
        return grainQueryPlan.getMeasureFields().stream()
                .anyMatch(measure -> measure == targetMeasure);
    }

    /**
     * 提取后过滤中引用的指标
     */
    private Set<MeasureQueryField> extractUsedMeasures(CompiledFormula postFilter, QueryPlan queryPlan) {
        // Each aggregation call is looked up by its encoded text; repeated text is looked up once,
        // and names without a measure are dropped.
        Set<MeasureQueryField> usedMeasures = new HashSet<>();

        // 获取表达式中的所有聚合函数
        List<AbstractFunctionExpr> aggFunctions;
        try {
            aggFunctions = FunctionExprExtractor.getFunctions(postFilter.getExpression(),
                    func -> func instanceof AggregationFunctionExpr);
        } catch (ExecuteException e) {
            // A filter whose functions cannot be extracted contributes no measures, and the
            // remaining filters are still analysed.
            return usedMeasures;
        }

        // 查找指标
        aggFunctions.stream()
                .map(AbstractFunctionExpr::encode)
                .distinct()
                .map(fieldName -> findOrCacheMeasure(fieldName, queryPlan))
                .filter(Objects::nonNull)
                .forEach(usedMeasures::add);

        return usedMeasures;
    }

    /**
     * 查找或缓存指标
     */
    private MeasureQueryField findOrCacheMeasure(String fieldName, QueryPlan queryPlan) {
        // Uses containsKey rather than a null check because a name with no measure is cached as
        // null; an unknown name is therefore asked of queryPlan only once per analysis.
        if (fieldNameToMeasure.containsKey(fieldName)) {
            return fieldNameToMeasure.get(fieldName);
        }

        MeasureQueryField measure = queryPlan.getMeasure(fieldName);
        fieldNameToMeasure.put(fieldName, measure);
        return measure;
    }
}
