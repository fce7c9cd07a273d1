package com.dornemex.abi.query.dsl.converter;

import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.ColumnRef;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.result.MergeNode;
import com.dornemex.abi.query.api.utils.analyse.result.MergeType;
import com.dornemex.abi.query.api.utils.analyse.result.MultiQueryPlan;
import com.dornemex.abi.query.common.util.JoinType;
import com.dornemex.abi.query.dsl.DslDirectQueryEngine;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.BooleanOperation;
import com.querydsl.core.types.dsl.ComparableExpressionBase;
import com.querydsl.core.types.dsl.Expressions;

import java.util.List;
import java.util.Map;

/**
 * 多查询计划转 QueryDSL 转换器
 * <p>
 * 该类负责将 MultiQueryPlan（含多个 GrainQueryPlan）转为可执行的 DslQueryBuilder。
 * 支持多子查询合并、JOIN 条件构建、排序字段映射等场景。
 *
 * <h3>主要功能：</h3>
 * <ul>
 *   <li>多个子查询转换与合并</li>
 *   <li>JOIN 条件自动生成</li>
 *   <li>排序字段自动映射为度量</li>
 *   <li>支持单子查询直接转换</li>
 * </ul>
 *
 * @see DslQueryPlanConverter 基础查询计划转换器
 * @see MultiQueryPlan 多查询计划
 */
public class DslMultiQueryPlanConverter extends DslQueryPlanConverter {

    /**
     * 构造函数
     *
     * @param dslDirectQueryEngine DSL直接查询引擎实例
     */
    public DslMultiQueryPlanConverter(DslDirectQueryEngine dslDirectQueryEngine) {
        super(dslDirectQueryEngine);
    }

    /**
     * 将多查询计划转为 QueryDSL 构建器
     * <p>
     * 若只有一个子查询，直接转换；多个子查询则分别转换并构建 SubSqlTable，
     * 并根据 MergeNode 信息生成 JOIN 条件。最后将排序字段映射为度量。
     *
     * @param query 多查询计划
     * @return QueryDSL 构建器
     * @throws Exception 构建异常
     */
    @Override
    public DslQueryBuilder converter(QueryPlan query) throws Exception {
        MultiQueryPlan multiQueryPlan = (MultiQueryPlan) query;
        List<GrainQueryPlan> subPlans = multiQueryPlan.getSubPlans();
        // A single sub-plan is converted on its own, so no joins are built and sorted columns are
        // not added as measures.
        if (subPlans.size() == 1) {
            return DslQueryPlanConverterFactory.converter(this.getEngine(), subPlans.get(0));
        }
        buildSubQueryTables(subPlans, multiQueryPlan.getMergeNodeMap());
        addSortedColumnsAsMeasures(multiQueryPlan.getSortedColumns());
        return builder;
    }

    /**
     * 构建所有子查询的 SubSqlTable 及 JOIN 条件
     * <p>
     * 遍历每个子查询，转换为 QueryDSL 构建器，
     * 并根据 MergeNode 信息生成 FULL JOIN 条件。
     *
     * @param subPlans      子查询计划列表
     * @param mergeNodeMap  合并节点映射，描述子查询间关联关系
     * @throws Exception    构建异常
     */
    private void buildSubQueryTables(List<GrainQueryPlan> subPlans, Map<String, MergeNode> mergeNodeMap) throws Exception {
        for (GrainQueryPlan subQueryPlan : subPlans) {
            DslQueryBuilder dslQueryBuilder = DslQueryPlanConverterFactory.converter(getEngine(), subQueryPlan);
            String subQueryPlanName = subQueryPlan.getName();
            // 构建子查询表节点
            DslQueryBuilder.SubSqlTable subSqlTable = new DslQueryBuilder.SubSqlTable(dslQueryBuilder, subQueryPlanName);
            builder.addTable(subSqlTable);
            // 构建JOIN条件
            MergeNode mergeNode = mergeNodeMap.get(subQueryPlanName);
            // A plan with no merge node is added with no join condition set.
            if(mergeNode != null){
                Predicate joinCondition = buildJoinCondition(mergeNode, subSqlTable);
                // FULL JOIN keeps rows from both sides, so dimensions missing on one side still
                // appear.
                subSqlTable.setJoinCondition(JoinType.FULL_JOIN, joinCondition);
            }
        }
    }

    /**
     * 将排序字段映射为度量
     * <p>
     * 对每个排序字段列表，若有多个列则用 COALESCE 合并，
     * 并将其作为度量加入查询构建器。
     *
     * @param sortedColumns 排序字段列表的列表
     */
    private void addSortedColumnsAsMeasures(List<List<ColumnRef>> sortedColumns) {
        for (List<ColumnRef> columnRefList : sortedColumns) {
            Expression<?> measureExpr = buildCoalesceExpression(columnRefList);
            builder.addMeasure(measureExpr);
        }
    }

    /**
     * 构建多列的 COALESCE 表达式
     * <p>
     * 将多个列依次用 COALESCE 包裹，取第一个非空值。
     *
     * @param columnRefList 列引用列表
     * @return 合并后的表达式
     */
    private Expression<?> buildCoalesceExpression(List<ColumnRef> columnRefList) {
        // An empty column list throws IndexOutOfBoundsException here.
        Expression<?> coalesceExpr = createColumnExpression(columnRefList.get(0));
        for (int i = 1; i < columnRefList.size(); i++) {
            Expression<?> expression = createColumnExpression(columnRefList.get(i));
            // Columns nest left to right. For example, [a, b, c] becomes coalesce(coalesce(a, b),
            // c).
            coalesceExpr = ((ComparableExpressionBase) coalesceExpr).coalesce(expression);
        }
        return coalesceExpr;
    }

    /**
     * 创建单列的 Expression
     * <p>
     * 根据列引用和数据类型生成对应的 Expression。
     *
     * @param columnRef 列引用
     * @return Expression
     */
    private Expression<?> createColumnExpression(ColumnRef columnRef) {
        // addTable is called for the column's table, so each sort column resolves against the sub
        // table registered under that name.
        DslQueryBuilder.SqlTable sqlTable = builder.addTable(columnRef.getTable());
        return ExprVisitorUtil.createExpression(sqlTable.getTable(), columnRef.getColumn(), columnRef.getType(), false);
    }

    /**
     * 构建子查询 JOIN 条件表达式
     * <p>
     * 根据 MergeNode 信息，生成左右子查询的 JOIN 条件。
     * 标量广播类型不生成关联条件，返回 null。
     *
     * @param mergeNode      合并节点，描述左右子查询及维度
     * @param rightTable     右侧子查询表
     * @return JOIN 条件表达式
     */
    private Predicate buildJoinCondition(MergeNode mergeNode, DslQueryBuilder.SubSqlTable rightTable) {
        // Scalar broadcast gets no join condition at all.
        if(MergeType.SCALAR_BROADCAST == mergeNode.getMergeType()){
            return null;
        }
        // The left side is looked up by its query id through addTable.
        DslQueryBuilder.SqlTable leftTable = builder.addTable(mergeNode.getLeftQueryId());
        return buildSubQueryJoinPredicate(mergeNode.getJoinDimensions(), leftTable, rightTable);
    }

    /**
     * 构建多维度关联条件表达式（AND 连接）
     * <p>
     * 遍历所有关联维度，生成左右表达式的等值条件，并以 AND 连接。
     *
     * @param joinDimensions 关联维度列表
     * @param leftTable      左侧子查询表
     * @param rightTable     右侧子查询表
     * @return 组合后的关联条件表达式
     */
    private BooleanExpression buildSubQueryJoinPredicate(List<DimensionQueryField> joinDimensions, DslQueryBuilder.SqlTable leftTable, DslQueryBuilder.SqlTable rightTable) {
        // 多维度关联条件， eg:  orders.country = db_sub_sql.country and orders.region = db_sub_sql.region
        BooleanExpression joinPredicate = null;
        for (DimensionQueryField field : joinDimensions) {
            Expression<?> leftField = ExprVisitorUtil.createExpression(leftTable.getTable(), field.getName(), field.getDataType());
            Expression<?> rightField = ExprVisitorUtil.createExpression(rightTable.getTable(), field.getName(), field.getDataType());
            // Plain equality means NULL keys never match. Under FULL JOIN such rows show up
            // unmatched from both sides.
            BooleanOperation predicate = Expressions.booleanOperation(Ops.EQ, leftField, rightField);
            joinPredicate = joinPredicate == null ? predicate : joinPredicate.and(predicate);
        }
        // An empty dimension list returns null.
        return joinPredicate;
    }
}
