/*
 * Turns a QueryPlan into a DslQueryBuilder: dimensions become aliased expressions that are
 * selected and grouped, measures become aliased selected expressions, and filters become WHERE or
 * HAVING predicates, with sort order, distinct mode and paging copied across. A field reference of
 * the form table.column registers its table. The first table registered becomes the base, and each
 * later one is reached by the shortest JoinGraph path from that base, which adds any intermediate
 * tables as joins. Post filters stay in HAVING when the plan has no source dimensions; otherwise
 * they are evaluated against a nested sub-query that is left-joined on those dimensions and
 * filtered in WHERE. The builder and table list belong to the instance and are never reset, so
 * each converter call adds to what earlier calls built.
 */
package com.dornemex.abi.query.dsl.converter;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.query.api.common.exp.func.AggregationFunctionExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.CompiledFormula;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.api.converter.QueryPlanConverter;
import com.dornemex.abi.query.api.utils.analyse.model.ColumnRef;
import com.dornemex.abi.query.api.utils.analyse.model.JoinEdge;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;
import com.dornemex.abi.query.api.utils.visitor.FunctionExprExtractor;
import com.dornemex.abi.query.common.util.JoinType;
import com.dornemex.abi.query.dsl.DslDirectQueryEngine;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.summary.PostFilterDslFieldExprVisitor;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.dornemex.abi.query.dsl.util.FieldAliasContextManager;
import com.dornemex.abi.util.CollectionUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.ComparableExpressionBase;
import com.querydsl.core.types.dsl.DslExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.sql.SQLTemplates;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public class DslQueryPlanConverter implements QueryPlanConverter, ExprConverter {

    protected final DslQueryBuilder builder;
    protected final SQLTemplates sqlTemplates;
    protected final DslDirectQueryEngine engine;
    /**
     * Logical table names in the order they entered the query; index 0 is the base for every path
     * search.
     */
    private final List<String> tableList = new ArrayList<>();
    protected QueryPlan query;
    private DslFieldExprVisitor dslFieldExprVisitor;

    public DslQueryPlanConverter(DslDirectQueryEngine dslDirectQueryEngine) {
        this.engine = dslDirectQueryEngine;
        this.sqlTemplates = engine.getContext().getSQLTemplates();
        // The builder shares the engine context, which resolves logical table names to physical
        // ones.
        builder = new DslQueryBuilder(engine.getContext(), this.sqlTemplates);
    }

    @Override
    public SQLTemplates getSqlTemplates() {
        return sqlTemplates;
    }

    /**
     * 转换查询
     *
     * @param query 查询参数
     */
    @Override
    public DslQueryBuilder converter(QueryPlan query) throws Exception {
        // Must be set before parseQuery, because every parse step and measure lookup reads it.
        this.query = query;
        parseQuery();
        // Applied after parsing; the builder reads the flag only when the SQL is generated.
        builder.setDistinct(query.getQueryMode().isDistinctQuery());
        if (query.isPagination()) {
            builder.setPagination(query.getOffset(), query.getLimit());
        }
        return builder;
    }

    /**
     * The order matters: the first table reached through getFieldExpression becomes the join base,
     * and the post-filter sub-query alias is numbered from the tables already registered by this
     * point.
     */
    protected void parseQuery() throws Exception {
        // 解析维度
        parseDimensions();
        // 解析度量
        parseMeasures();
        // 解析过滤条件
        parseFilterConditions();
    }



    /**
     * 解析过滤条件
     */
    private void parseFilterConditions() throws Exception {
        parseFilterConditions(query.getFilters(), builder::addPreFilter);
        processPostFilters(query);
    }

    //region 处理后过滤
    protected void processPostFilters(QueryPlan queryPlan) throws Exception {
        List<CompiledFormula> postFilters = queryPlan.getPostFilters();
        // An empty list, or a plan with no source dimensions, keeps post filters in HAVING.
        if (CollectionUtils.isEmpty(postFilters) || canRemainAsPostFilter(queryPlan)) {
            parseFilterConditions(postFilters, builder::addPostFilter);
            return;
        }
        // Reached only when source dimensions exist, so the join condition built for the sub-query
        // is non-null.
        this.convertPostToPreFilter(queryPlan, postFilters);
    }

    /**
     * 将后过滤转换为内部子查询过滤
     */
    private void convertPostToPreFilter(QueryPlan queryPlan, List<CompiledFormula> postFilters) throws Exception {
        List<DimensionQueryField> sourceDimensionFields = queryPlan.getSourceDimensionFields();
        // The clone gets the measures used by the post filters and the source dimensions added to
        // it, so its output has both the columns to join on and the values to filter by.
        QueryPlan subQuery = queryPlan.clone();
        subQuery.getMeasureFields().addAll(extractUsedMeasures(postFilters));
        subQuery.getDimensionFields().addAll(sourceDimensionFields);

        // The alias is pf plus the current table count; with one table registered it is pf1. The
        // same alias names the sub-builder and the derived table.
        String newAlias = builder.getNewAlias("pf");
        DslQueryBuilder subBuilder = DslQueryPlanConverterFactory.converter(engine, subQuery, newAlias);
        DslQueryBuilder.SubSqlTable subSqlTable = new DslQueryBuilder.SubSqlTable(subBuilder, newAlias);

        // 使用左连接
        subSqlTable.setJoinCondition(JoinType.LEFT_JOIN,
                buildInnerSubQueryJoinCondition(sourceDimensionFields, subSqlTable));

        // Added to the outer table list under its alias, so it renders after every table
        // registered before it.
        builder.addTable(subSqlTable);

        // 将度量转换为子查询场景下的where
        PostFilterDslFieldExprVisitor postFilterVisitor = PostFilterDslFieldExprVisitor.create(subSqlTable, queryPlan);
        for (CompiledFormula postFilter : postFilters) {
            // Each rewritten post filter goes into the outer WHERE clause, not into HAVING. The
            // cast assumes the visitor returns a Predicate.
            Predicate predicate = (Predicate) postFilterVisitor.accept(postFilter.getExpression(), this);
            builder.addPreFilter(predicate);
        }
    }

    /**
     * 判断是否可以保持后过滤形式
     */
    private boolean canRemainAsPostFilter(QueryPlan queryPlan) {
        // 没有原始维度字段时保持后过滤
        return CollectionUtils.isEmpty(queryPlan.getSourceDimensionFields());
    }

    /**
     * 构建内部子查询连接条件
     */
    protected Predicate buildInnerSubQueryJoinCondition(List<DimensionQueryField> sourceDimensionFields,
                                                        DslQueryBuilder.SubSqlTable subSqlTable) throws ExecuteException {
        // Builds one CustomExpressions.nullSafeEq per source dimension, comparing the outer
        // dimension expression with the sub-query column named from the sub-table alias. The
        // result is null for an empty list.
        BooleanExpression joinPredicate = null;

        for (DimensionQueryField dimensionQueryField : sourceDimensionFields) {
            Expression<?> leftExp = getDimensionExpression(dimensionQueryField);
            String name = FieldAliasContextManager.buildAlias(subSqlTable.getAlias(), dimensionQueryField.getName());
            Expression<?> rightExp = ExprVisitorUtil.createExpression(subSqlTable.getTable(), name,
                    dimensionQueryField.getDataType());
            BooleanExpression predicate = CustomExpressions.nullSafeEq(leftExp, rightExp);
            // The first predicate starts the chain and later ones are ANDed: dimensions a and b
            // give eq(a) AND eq(b).
            joinPredicate = joinPredicate == null ? predicate : joinPredicate.and(predicate);
        }

        return joinPredicate;
    }

    /**
     * 获取维度字段的表达式
     */
    protected Expression<?> getDimensionExpression(DimensionQueryField dimensionQueryField) throws ExecuteException {
        // Visiting with this converter means any table.column reference inside the dimension also
        // registers and joins its table.
        return dimensionQueryField.getExpression().accept(getDslFieldExprVisitor(), this);
    }

    /**
     * 提取后过滤表达式中使用的度量字段
     */
    private Set<MeasureQueryField> extractUsedMeasures(List<CompiledFormula> postFilters) throws ExecuteException {
        Set<MeasureQueryField> usedMeasures = new HashSet<>();
        for (CompiledFormula postFilter : postFilters) {
            List<AbstractFunctionExpr> aggFunctions =
                    FunctionExprExtractor.getFunctions(postFilter.getExpression(), function -> function instanceof AggregationFunctionExpr);

            // Aggregation calls are matched to plan measures by their encoded text. Repeats within
            // one filter are dropped, and calls with no matching measure are ignored.
            aggFunctions.stream()
                    .map(AbstractFunctionExpr::encode)
                    .distinct()
                    .map(query::getMeasure)
                    .filter(Objects::nonNull)
                    .forEach(usedMeasures::add);
        }
        return usedMeasures;
    }

    private void parseFilterConditions(List<CompiledFormula> filters, Consumer<Predicate> consumer) throws ExecuteException {
        for (CompiledFormula filter : filters) {
            // Each filter expression is visited, cast to Predicate and passed to the consumer,
            // which decides between WHERE and HAVING.
            Predicate predicate = (Predicate) filter.getExpression().accept(getDslFieldExprVisitor(), this);
            consumer.accept(predicate);
        }
    }
    //endregion

    /**
     * 解析度量字段
     */
    private void parseMeasures() throws ExecuteException {
        List<MeasureQueryField> measureFields = query.getMeasureFields();
        for (MeasureQueryField measureQueryField : measureFields) {
            IExpr expr = measureQueryField.getExpression();
            Expression<?> exp = expr.accept(getDslFieldExprVisitor(), this);
            String name = FieldAliasContextManager.getAliasedFieldName(measureQueryField.getName());
            // Aliased with the managed field name. The cast requires the visitor to return a
            // DslExpression for every measure.
            DslExpression<?> dslExpression = ((DslExpression<?>) exp).as(name);
            builder.addMeasure(dslExpression);
            addOrderByFromFieldSort(measureQueryField, dslExpression);
        }
    }

    /**
     * 解析查询维度
     */
    protected void parseDimensions() throws Exception {
        List<DimensionQueryField> dimensionFields = query.getDimensionFields();
        for (DimensionQueryField dimensionQueryField : dimensionFields) {
            IExpr expr = dimensionQueryField.getExpression();
            Expression<?> dimExp = expr.accept(getDslFieldExprVisitor(), this);
            String name = FieldAliasContextManager.getAliasedFieldName(dimensionQueryField.getName());
            // A dimension must convert to a ComparableExpressionBase, otherwise this cast fails.
            SimpleExpression<?> simpleExpression = ((ComparableExpressionBase<?>) dimExp).as(name);
            builder.addDimension(simpleExpression);
            addOrderByFromFieldSort(dimensionQueryField, simpleExpression);
        }
    }

    /**
     * 根据查询字段排序配置添加排序约束
     */
    private void addOrderByFromFieldSort(AbstractQueryField field, Expression<?> expr) {
        SortOrderType sortOrder = field.getSortOrder();
        // A null sort order or NONE adds no ordering.
        if (sortOrder == null || sortOrder == SortOrderType.NONE) {
            return;
        }
        builder.addOrderBy(expr, toQueryDslOrder(sortOrder));
    }

    private Order toQueryDslOrder(SortOrderType sortOrder) {
        // Every value other than DESC, including ASC, maps to ascending.
        return sortOrder == SortOrderType.DESC ? Order.DESC : Order.ASC;
    }



    public DslFieldExprVisitor getDslFieldExprVisitor() {
        // Created on first use and then shared by every expression this converter visits.
        if (dslFieldExprVisitor == null) {
            dslFieldExprVisitor = new DslFieldExprVisitor();
        }
        return dslFieldExprVisitor;
    }

    /**
     * 获取字段表达式
     */
    @Override
    public Expression<?> getFieldExpression(RefExpr expr) {

        String fieldName = expr.getName();
        // Only names with exactly one dot resolve: orders.amount gives table orders and column
        // amount. Any other form returns null.
        String[] split = fieldName.split("\\.");
        if (split.length == 2) {
            // Going through this class's addTable, not the builder's, also plans the joins for a
            // new table.
            DslQueryBuilder.SqlTable sqlTable = addTable(split[0]);
            int returnDataType = expr.getReturnDataType();
            return ExprVisitorUtil.createExpression(sqlTable.getTable(), split[1], returnDataType);
        }
        return null;
    }

    /**
     * 添加表
     */
    public DslQueryBuilder.SqlTable addTable(String tableName) {
        // The first new table becomes the base. Each later one is joined along the shortest
        // JoinGraph path from the base, and a missing path raises a RuntimeException.
        if (!tableList.contains(tableName)) {
            if (!tableList.isEmpty()) {
                String firstName = tableList.get(0);
                JoinGraph graph = JoinGraph.getGraph();
                List<JoinEdge> shortestPath = graph.findShortestPath(firstName, tableName);
                if (shortestPath.isEmpty()) {
                    throw new RuntimeException("No relation found between " + firstName + " and " + tableName);
                }
                buildJoinSql(firstName, shortestPath);
            }
            tableList.add(tableName);
        }
        // Returns the entry that buildJoinSql already registered, or creates the base table on the
        // first call.
        return builder.addTable(tableName);
    }

    /**
     * 构建 JOIN SQL 并收集边缘表
     */
    public void buildJoinSql(String baseTable, List<JoinEdge> joinPath) {
        // Walks the path edge by edge from the base, each time joining the side of the edge that
        // is not the current table.
        String currentTable = baseTable;

        for (JoinEdge edge : joinPath) {
            String joinTable = resolveJoinTable(edge, currentTable);
            // The edge is forward when its left table is the current one, which decides whether
            // the join type is mirrored.
            boolean isForward = edge.getLeftTable().equals(currentTable);

            // A table already in the query keeps its first join condition; the walk only moves
            // through it.
            if (tableList.contains(joinTable)) {
                currentTable = joinTable;
                continue;
            }

            DslQueryBuilder.SqlTable sqlTable = builder.addTable(joinTable);
            tableList.add(joinTable);

            // For example, a LeftJoin edge walked backward becomes RIGHT_JOIN, and downgrading
            // then turns that into INNER_JOIN.
            JoinType joinType = convertJoinType(edge.getJoinType(), isForward);
            joinType = downgradeJoinTypeIfNeeded(joinType);

            // Both tables on the edge are registered by now, so the addTable calls inside return
            // their existing aliases.
            sqlTable.setJoinCondition(joinType, buildColumnJoinPredicate(
                    edge.getLeftColumn(), builder, edge.getRightColumn(), builder));
            currentTable = joinTable;
        }
    }

    private String resolveJoinTable(JoinEdge edge, String currentTable) {
        return edge.getLeftTable().equals(currentTable)
                ? edge.getRightTable()
                : edge.getLeftTable();
    }

    /**
     * 构建列连接谓词
     */
    protected Predicate buildColumnJoinPredicate(ColumnRef leftColumn, DslQueryBuilder leftBuilder,
                                                 ColumnRef rightColumn, DslQueryBuilder rightBuilder) {
        Expression<?> leftExpr = ExprVisitorUtil.createExpression(
                leftBuilder.addTable(leftColumn.getTable()).getTable(), leftColumn.getColumn(), leftColumn.getType());

        Expression<?> rightExpr = ExprVisitorUtil.createExpression(
                rightBuilder.addTable(rightColumn.getTable()).getTable(), rightColumn.getColumn(), rightColumn.getType());

        // Both sides are converted to the smaller of the two type codes before the equality is
        // built.
        int commonDataType = Math.min(leftColumn.getType(), rightColumn.getType());

        return Expressions.booleanOperation(Ops.EQ,
                ExprVisitorUtil.converterDataType(leftExpr, leftColumn.getType(), commonDataType),
                ExprVisitorUtil.converterDataType(rightExpr, rightColumn.getType(), commonDataType));
    }

    protected JoinType convertJoinType(DSMetaRelation.DSMetaJoinType metaJoinType, boolean forward) {
        // Left and right swap when the edge is walked from its right table. FullJoin stays full,
        // and every other type becomes inner.
        switch (metaJoinType) {
            case LeftJoin:
                return forward ? JoinType.LEFT_JOIN : JoinType.RIGHT_JOIN;
            case RightJoin:
                return forward ? JoinType.RIGHT_JOIN : JoinType.LEFT_JOIN;
            case FullJoin:
                return JoinType.FULL_JOIN;
            default:
                return JoinType.INNER_JOIN;
        }
    }

    protected JoinType downgradeJoinTypeIfNeeded(JoinType joinType) {
        // When downgrading is on, FULL becomes LEFT and RIGHT becomes INNER, and all other types
        // pass through unchanged.
        if (shouldDowngradeJoin()) {
            switch (joinType) {
                case FULL_JOIN:
                    return JoinType.LEFT_JOIN;
                case RIGHT_JOIN:
                    return JoinType.INNER_JOIN;
                default:
                    return joinType;
            }
        }
        return joinType;
    }


    protected boolean shouldDowngradeJoin() {
        // Enabled only when the plan property sub_dim_sql is exactly the string true.
        return "true".equals(query.getProperty("sub_dim_sql"));
    }



    public DslDirectQueryEngine getEngine() {
        return engine;
    }
}
