/*
 * Turns one grain-level query plan into a query builder. It extends the base plan converter and
 * overrides dimension parsing, dimension expression lookup and post-filter handling. When the plan
 * has additional dimensions, it builds a dimension subquery from the plan's dimension query plan
 * and inner-joins it to the grain table on each additional dimension. It stores that subquery in
 * subSqlTable, and after that getDimensionExpression resolves every dimension to a column of it.
 * Post-filters go into HAVING when they involve only this plan and it has no source dimensions.
 * Otherwise each involved plan gets a left-joined "pf" subquery, and the filters are added as
 * WHERE predicates through a dedicated visitor.
 */
package com.dornemex.abi.query.dsl.converter;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.query.api.common.query.CompiledFormula;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.ColumnRef;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.PostFilterContext;
import com.dornemex.abi.query.common.util.JoinType;
import com.dornemex.abi.query.dsl.DslDirectQueryEngine;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.summary.GrainPostFilterDslFieldExprVisitor;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.dornemex.abi.query.dsl.util.FieldAliasContextManager;
import com.dornemex.abi.util.CollectionUtils;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.ComparableExpressionBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将单个 GrainQueryPlan 转换为 DslQueryBuilder 的转换器。
 *
 * <h3>主要功能：</h3>
 * <ul>
 *   <li>处理额外维度的子查询构建和关联</li>
 *   <li>处理后过滤条件的转换和应用（WHERE/HAVING策略）</li>
 * </ul>
 *
 * @see DslQueryPlanConverter 基础查询计划转换器
 * @see GrainQueryPlan 分析建模后的查询计划
 * @see PostFilterContext 后过滤上下文信息
 */
public class DslGrainQueryPlanConverter extends DslQueryPlanConverter {

    /**
     * 子SQL表，存在额外维度时由维度子查询构成，
     * 此时维度字段均从该子查询中取值
     */
    private DslQueryBuilder.SubSqlTable subSqlTable;

    /**
     * 构造函数
     *
     * @param dslDirectQueryEngine DSL直接查询引擎实例
     */
    public DslGrainQueryPlanConverter(DslDirectQueryEngine dslDirectQueryEngine) {
        super(dslDirectQueryEngine);
    }

    /**
     * 解析维度；存在额外维度时构建维度子查询，维度表达式由重载的 getDimensionExpression 指向该子查询
     * @throws Exception 解析异常
     */
    @Override
    protected void parseDimensions() throws Exception {
        // 判断是否需要使用子查询
        GrainQueryPlan grainQueryPlan = (GrainQueryPlan) query;
        // Only a null map selects the base path; an empty, non-null map still goes through
        // buildSubSqlTable.
        Map<ColumnRef, String> additionalDimensions = grainQueryPlan.getAdditionalDimensions();
        if (additionalDimensions == null) {
            super.parseDimensions();
        } else {
            // The base parseDimensions is not called on this path; the dimensions are registered
            // by addDimensionsToBuilder at the end of buildSubSqlTable instead.
            buildSubSqlTable(grainQueryPlan, additionalDimensions);
        }
    }

    /**
     * 构建维度子查询表，并以 INNER JOIN 与粒度表关联。
     *
     * <p><b>子查询构建流程：</b></p>
     * <ol>
     *   <li>通过 buildNewDimQueryPlan() 将额外维度重新排序到前部</li>
     *   <li>调用 DslQueryPlanConverterFactory.converter() 生成子查询</li>
     *   <li>按额外维度构建粒度表与子查询的空值安全等值关联条件</li>
     *   <li>调用 addDimensionsToBuilder() 使维度引用指向子查询</li>
     * </ol>
     *
     * @param grainQueryPlan 分析后的数据粒度查询计划
     * @param additionalDimensions 需要通过子查询处理的维度字段映射
     *                            key: ColumnRef (源表字段引用)
     *                            value: String (维度名)
     * @throws Exception 当子查询构建失败或维度引用构建异常时
     * @see #buildNewDimQueryPlan(GrainQueryPlan, Map) 构建新的维度查询计划
     * @see #addDimensionsToBuilder(List) 重新构建维度字段
     * @see DslQueryPlanConverterFactory#converter(DslDirectQueryEngine, QueryPlan, String) 子查询转换
     */
    private void buildSubSqlTable(GrainQueryPlan grainQueryPlan, Map<ColumnRef, String> additionalDimensions) throws Exception {

        // 1. 获取主查询粒度表
        String grainTable = grainQueryPlan.getGrainTable();
        // 2. 添加主查询到构建中
        EntityPath<?> sourceTable = builder.addTable(grainTable).getTable();
        // 3. 构建子查询构建器
        String newAlias = builder.getNewAlias("sub");
        // 3.1 构建一个带有额外维度属性的查询计划
        QueryPlan newDimQueryPlan = buildNewDimQueryPlan(grainQueryPlan, additionalDimensions);
        // 3.2 标记为维度子SQL
        newDimQueryPlan.setProperty("sub_dim_sql", "true");
        // The "sub_dim_sql" property has to be on the cloned plan before this call, because the
        // factory converts that plan into a complete builder under the fresh "sub" alias.
        DslQueryBuilder dslQueryBuilder = DslQueryPlanConverterFactory.converter(getEngine(), newDimQueryPlan, newAlias);
        // 3.3 封装子查询SubSqlTable
        this.subSqlTable = new DslQueryBuilder.SubSqlTable(dslQueryBuilder, newAlias);
        // 3.4 子查询加入builder
        builder.addTable(subSqlTable);
        // 4. 添加主表和子查询关联条件
        BooleanExpression joinPredicate = buildSubQueryJoinPredicate(sourceTable, subSqlTable, additionalDimensions);
        // subSqlTable is already assigned at this point, which the following
        // addDimensionsToBuilder relies on: getDimensionExpression redirects to the subquery only
        // when the field is non-null. The inner join drops grain rows that have no matching
        // subquery row.
        subSqlTable.setJoinCondition(JoinType.INNER_JOIN, joinPredicate);
        // 5. 对当前主表的所有维度适配最新子查询
        addDimensionsToBuilder(query.getDimensionFields());
    }

    /**
     * 构建一个额外维度放在最前面的维度计划
     *
     * @param grainQueryPlan 源计划
     * @param additionalDimensions 额外维度映射
     * @return 修正后的计划
     * @throws CloneNotSupportedException 克隆异常
     */
    private QueryPlan buildNewDimQueryPlan(GrainQueryPlan grainQueryPlan, Map<ColumnRef, String > additionalDimensions) throws CloneNotSupportedException {
        QueryPlan dimQueryPlan = grainQueryPlan.getDimQueryPlan();
        QueryPlan newQueryPlan = dimQueryPlan.clone();
        
        // Dimensions are matched by name against the map's values, not by ColumnRef, and duplicate
        // names collapse in the set.
        Set<String> additionalDimNames = new HashSet<>(additionalDimensions.values());
        List<DimensionQueryField> additionalDims = new ArrayList<>();
        List<DimensionQueryField> remainingDims = new ArrayList<>();
        
        // 一次遍历完成分类
        for (DimensionQueryField dim : dimQueryPlan.getDimensionFields()) {
            // With additional names {country} and dimensions [region, country, year], this split
            // gives [country] and [region, year].
            if (additionalDimNames.contains(dim.getName())) {
                additionalDims.add(dim);
            } else {
                remainingDims.add(dim);
            }
        }
        
        // 批量添加维度，先额外维度后剩余维度
        additionalDims.forEach(newQueryPlan::addDim);
        // Added after the additional dimensions, so the example order becomes country, region,
        // year; each group keeps its original relative order.
        remainingDims.forEach(newQueryPlan::addDim);
        return newQueryPlan;
    }

    /**
     * 添加主表和子查询关联条件
     *
     * @param sourceTable 数据源表达式
     * @param subSqlTable 维度子查询表
     * @param additionalDimensions 额外的维度关联信息
     * @return 组合后的关联条件
     */
    private BooleanExpression buildSubQueryJoinPredicate(EntityPath<?> sourceTable, DslQueryBuilder.SubSqlTable subSqlTable, Map<ColumnRef, String > additionalDimensions) {
        // 多维度关联条件， eg:  orders.country = db_sub_sql.country and orders.region = db_sub_sql.region
        BooleanExpression joinPredicate = null;
        // Each map entry adds one conjunct, so two entries give eq(country) AND eq(region); the
        // conjunct order follows the map's key iteration order.
        for (ColumnRef column : additionalDimensions.keySet()) {
            Expression<?> fromExpr = ExprVisitorUtil.createExpression(sourceTable, column.getColumn(), column.getType());
            // Uses the same buildAlias(subquery alias, dimension name) scheme as
            // getDimensionExpression, so the join column and the selected dimension column name
            // the same subquery output.
            String name = FieldAliasContextManager.buildAlias(subSqlTable.getAlias(), additionalDimensions.get(column));
            Expression<?> toExpr = ExprVisitorUtil.createExpression(subSqlTable.getTable(), name, column.getType());
            BooleanExpression predicate = CustomExpressions.nullSafeEq(fromExpr, toExpr);
            // The first predicate starts the chain and later ones are ANDed onto it.
            joinPredicate = joinPredicate == null ? predicate : joinPredicate.and(predicate);
        }
        // Null when the map has no entries.
        return joinPredicate;
    }

    /**
     * 重新构建所有维度字段，适配子查询
     * @param dimensionFields 所有的维度
     */
    private void addDimensionsToBuilder(List<DimensionQueryField> dimensionFields) throws ExecuteException {
        // 构建维度字段
        for(DimensionQueryField dimensionQueryField: dimensionFields) {
            // Once subSqlTable is set, this returns the subquery column rather than the source
            // expression.
            Expression<?> dimExp = getDimensionExpression(dimensionQueryField);
            // The select alias comes from the bare dimension name, not from the subquery-prefixed
            // name used to read the column.
            String name = FieldAliasContextManager.getAliasedFieldName(dimensionQueryField.getName());
            // The cast requires each dimension expression to be a ComparableExpressionBase; any
            // other expression type fails with ClassCastException.
            builder.addDimension(((ComparableExpressionBase<?>) dimExp).as(name));
        }
    }

    /**
     * 获取维度字段表达式；存在维度子查询时改为引用 subSqlTable 中的字段
     *
     * @param dimensionQueryField 维度查询字段
     * @return 维度字段表达式
     * @throws ExecuteException 当处理表达式时发生异常
     */
    @Override
    protected Expression<?> getDimensionExpression(DimensionQueryField dimensionQueryField) throws ExecuteException {
        if (subSqlTable == null) {
            return super.getDimensionExpression(dimensionQueryField);
        }
        // The column type is taken from the compiled expression's return data type.
        int returnDataType = dimensionQueryField.getExpression().getReturnDataType();
        String name = FieldAliasContextManager.buildAlias(subSqlTable.getAlias(), dimensionQueryField.getName());
        return ExprVisitorUtil.createExpression(subSqlTable.getTable(), name, returnDataType);
    }

    /**
     * 处理后过滤条件的转换和应用
     * <p>
     * 后过滤条件是在查询计划分析建模阶段提取的、需要在聚合后处理的过滤条件。
     * </p>
     *
     * <h3>处理策略：</h3>
     * <ul>
     *   <li><strong>HAVING：</strong>只涉及当前查询计划且没有源维度（汇总）时，转换为 HAVING 条件</li>
     *   <li><strong>WHERE：</strong>否则为涉及的每个查询计划构建 LEFT JOIN 子查询，并将条件加入 WHERE 子句</li>
     * </ul>
     *
     * @param query 查询计划
     * @throws Exception 当处理过程中发生异常
     */
    @Override
    protected void processPostFilters(QueryPlan query) throws Exception {
        // The cast requires a GrainQueryPlan; any other plan type fails here with
        // ClassCastException.
        GrainQueryPlan grainQueryPlan = (GrainQueryPlan) query;
        PostFilterContext postFilterContext = grainQueryPlan.getPostFilterContext();
        // No context, or a context with no filters, leaves the builder unchanged.
        if (postFilterContext == null || postFilterContext.getPostFilters().isEmpty()) {
            return;
        }
        Set<GrainQueryPlan> usedQueryPlans = postFilterContext.getUsedQueryPlans();
        // Filters that reference no plan are also skipped.
        if (CollectionUtils.isEmpty(usedQueryPlans)){
            return;
        }
        // 判断是否可以使用HAVING过滤的条件：
        // 1. 只涉及一个查询计划（当前查询计划）
        // 2. 当前查询计划没有包含汇总分析时
        // 采用having
        if (canUseHavingFilter(grainQueryPlan, usedQueryPlans)) {
            applyPostFiltersAsHaving(postFilterContext.getPostFilters());
            // Returning here keeps the HAVING path from also building post-filter subqueries.
            return;
        }

        //不采用having，采用where构建一次子查询
        // 构建后过滤子查询映射
        Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap = buildPostFilterSubQueries(grainQueryPlan, postFilterContext, usedQueryPlans);
        // 应用后过滤条件到主查询
        applyPostFiltersAsWhere(postFilterContext, subTableMap);
    }

    private boolean canUseHavingFilter(GrainQueryPlan grainQueryPlan, Set<GrainQueryPlan> usedQueryPlans) {
        // For example, used = {this plan} gives true, while used = {this plan, another} gives
        // false.
        boolean allLocal = usedQueryPlans.size() == 1 && usedQueryPlans.contains(grainQueryPlan);
        // Reads source dimensions from the converter's query field rather than the grainQueryPlan
        // argument; any non-empty list rules out HAVING.
        boolean hasSubtotal = !CollectionUtils.isEmpty(query.getSourceDimensionFields());
        return allLocal && (!hasSubtotal);
    }

    private void applyPostFiltersAsHaving(List<CompiledFormula> postFilters) throws ExecuteException {
        for (CompiledFormula filter : postFilters) {
            // Each filter is compiled with the converter's own field visitor, with this converter
            // as context. The result must be a Predicate, or the cast throws.
            Predicate predicate = (Predicate) filter.getExpression().accept(getDslFieldExprVisitor(), this);
            // Added as a post filter, which is the HAVING strategy described in
            // processPostFilters.
            this.builder.addPostFilter(predicate);
        }
    }

    private Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable > buildPostFilterSubQueries(GrainQueryPlan grainQueryPlan, PostFilterContext postFilterContext, Set<GrainQueryPlan> usedQueryPlans) throws Exception {
        Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap = new HashMap<>();
        // Plans are compared by identity (!=), so only the exact current instance counts as self.
        for (GrainQueryPlan externalPlan : usedQueryPlans) {
            if (externalPlan != grainQueryPlan) {
                // External plans get their subqueries first; the self subquery, if any, is added
                // after them.
                buildExternalSubQuery(externalPlan, postFilterContext, subTableMap);
            }
        }
        // A self subquery is built only when the current plan is itself among the used plans.
        if (usedQueryPlans.contains(grainQueryPlan)) {
            buildSelfSubQuery(grainQueryPlan, postFilterContext, subTableMap);
        }
        return subTableMap;
    }

    private void applyPostFiltersAsWhere(PostFilterContext postFilterContext, Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap) throws ExecuteException {
        // The visitor receives the context and the plan-to-subquery map, and it is used instead of
        // the default field visitor.
        GrainPostFilterDslFieldExprVisitor visitor = new GrainPostFilterDslFieldExprVisitor(
                postFilterContext,
                subTableMap);
        for (CompiledFormula postFilter : postFilterContext.getPostFilters()) {
            Predicate predicate = (Predicate) visitor.accept(postFilter.getExpression(), this);
            // Added as a pre filter (WHERE), so the condition applies to rows of the joined result
            // rather than to aggregated groups.
            this.builder.addPreFilter(predicate);
        }
    }

    /**
     * Clears the post-filter context on the clone. If the clone reaches processPostFilters during
     * its own conversion, it returns immediately instead of building post-filter subqueries again.
     */
    private void buildPostFilterSubQuery(GrainQueryPlan sourcePlan,
            Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap,
            MeasureFilter measureFilter) throws Exception {
        // 1. 复制查询计划
        GrainQueryPlan subQuery = (GrainQueryPlan) sourcePlan.clone();
        // 2. 子查询去掉后过滤条件
        subQuery.setPostFilterContext(null);
        // 3. 设置子查询的维度（使用源维度或当前维度）
        subQuery.getDimensionFields().addAll(getEffectiveDimensionFields(sourcePlan));
        // 4. 根据条件添加度量字段
        sourcePlan.getMeasureFields().stream()
                        .filter(measureFilter::shouldInclude)
                .forEach(subQuery::addMeasure);
        // 5. 构建子查询
        String newAlias = builder.getNewAlias("pf");
        // Each call takes a fresh "pf" alias, so several post-filter subqueries in one builder get
        // distinct aliases.
        DslQueryBuilder subBuilder = DslQueryPlanConverterFactory.converter(getEngine(), subQuery, newAlias);
        // The subquery is left-joined on its dimension fields, so main rows without a matching
        // subquery row are kept.
        DslQueryBuilder.SubSqlTable subTable = new DslQueryBuilder.SubSqlTable(subBuilder, newAlias);
        // 6. 设置子查询关联条件
        subTable.setJoinCondition(
                JoinType.LEFT_JOIN,
                buildInnerSubQueryJoinCondition(subQuery.getDimensionFields(), subTable)
        );
        // 7. 添加到builder
        builder.addTable(subTable);
        // Keyed by the original plan, not the clone, so lookups by the plans in usedQueryPlans
        // find this subquery.
        subTableMap.put(sourcePlan, subTable);
    }

    /**
     * 获取有效的维度字段列表
     *
     * @param queryPlan 查询计划
     * @return 有效的维度字段列表
     */
    private List<DimensionQueryField> getEffectiveDimensionFields(GrainQueryPlan queryPlan) {
        List<DimensionQueryField> sourceDims = queryPlan.getSourceDimensionFields();
        // Source dimensions win whenever they are non-null, including an empty list; only null
        // falls back to the plan's own dimensions.
        return sourceDims != null ? sourceDims : queryPlan.getDimensionFields();
    }

    /**
     * 构建外部查询计划的子查询
     *
     * @param externalPlan 外部查询计划
     * @param postFilterContext 后过滤上下文
     * @param subTableMap 子表映射
     * @throws Exception 构建过程中的异常
     */
    private void buildExternalSubQuery(
            GrainQueryPlan externalPlan,
            PostFilterContext postFilterContext,
            Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap
    ) throws Exception {
        // For another plan, any measure that the context maps to some plan (a non-null result) is
        // included.
        buildPostFilterSubQuery(externalPlan, subTableMap,
                measure -> postFilterContext.getGrainQueryPlan(measure) != null);
    }

    /**
     * 构建自身查询计划的子查询
     *
     * @param grainQueryPlan 当前查询计划
     * @param postFilterContext 后过滤上下文
     * @param subTableMap 子表映射
     * @throws Exception 构建过程中的异常
     */
    private void buildSelfSubQuery(
            GrainQueryPlan grainQueryPlan,
            PostFilterContext postFilterContext,
            Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap
    ) throws Exception {
        // For the current plan, only measures that the context maps to this exact instance are
        // included.
        buildPostFilterSubQuery(grainQueryPlan, subTableMap,
                measure -> postFilterContext.getGrainQueryPlan(measure) == grainQueryPlan);
    }

    /**
     * 度量过滤策略接口
     */
    @FunctionalInterface
    private interface MeasureFilter {
        /**
         * 判断度量是否应该包含在子查询中
         *
         * @param measureField 度量字段
         * @return 如果应该包含返回true，否则false
         */
        boolean shouldInclude(MeasureQueryField measureField);
    }
}
