/*
 * Converts post-filter (HAVING) expressions into Querydsl expressions. An aggregate that matches a
 * known measure is replaced by the column of the sub-query that already computed it. Subclasses
 * decide how a measure is found and which sub-table holds it, and the static factory builds the
 * single-plan variant. accept wraps the caller's converter so that every nested part of the
 * expression is still visited by this visitor and not by the caller's one.
 */
package com.dornemex.abi.query.dsl.converter.exp.summary;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.query.api.common.exp.func.AggregationFunctionExpr;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.DslQueryBuilder;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.util.FieldAliasContextManager;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.SQLTemplates;
import lombok.AllArgsConstructor;

/**
 * @Description: 筛选后过滤的字段表达式DSL转换器
 */
public abstract class PostFilterDslFieldExprVisitor extends DslFieldExprVisitor {

    public static PostFilterDslFieldExprVisitor create(DslQueryBuilder.SubSqlTable subSqlTable, QueryPlan queryPlan) {
        return new SingleQueryPlanPostFilterDslFieldExprVisitor(subSqlTable, queryPlan);
    }

    public Expression<?> accept(IExpr expr, ExprConverter exprConverter) throws ExecuteException {
        // The wrapper keeps the caller's SQL templates and field resolution but hands back this
        // visitor, so aggregates nested inside other functions are also substituted.
        return expr.accept(this, new PostFilterExprConverter(exprConverter, this));
    }

    @Override
    public Expression<?> visit(AbstractFunctionExpr expr, ExprConverter context) throws ExecuteException {
        // 使用自定义聚合字段，HAVING中应还原新值
        if (expr instanceof AggregationFunctionExpr) {
            // The lookup key is the aggregate's encoded text, not its function name alone.
            MeasureQueryField measure = resolveMeasure(expr.encode());
            if (measure != null) {
                DslQueryBuilder.SubSqlTable subTable = resolveSubSqlTable(measure);
                if (subTable != null) {
                    // 字段名由子表别名和度量名组成
                    String name = FieldAliasContextManager.buildAlias(subTable.getAlias(), measure.getName());
                    return ExprVisitorUtil.createExpression(subTable.getTable(), name, measure.getExpression().getReturnDataType());
                }
            }
        }
        // Non-aggregates, and aggregates with no matching measure or no sub-table, fall through to
        // the base visitor's normal conversion.
        return super.visit(expr,  context);
    }

    /**
     * 根据字段名获取度量字段
     */
    protected abstract MeasureQueryField resolveMeasure(String fieldName);

    /**
     * 根据度量获取对应的DSL子查询
     */
    protected abstract DslQueryBuilder.SubSqlTable resolveSubSqlTable(MeasureQueryField measure);

    /**
     * 筛选除聚合外正常解析的ExprConverter
     */
    @AllArgsConstructor
    static class PostFilterExprConverter implements ExprConverter {

        /**
         * Delegate for SQL templates and field references; only the visitor differs from it.
         */
        private final ExprConverter exprConverter;

        private final DslFieldExprVisitor dslFieldExprVisitor;

        @Override
        public DslFieldExprVisitor getDslFieldExprVisitor() {
            return dslFieldExprVisitor;
        }

        @Override
        public SQLTemplates getSqlTemplates() {
            return exprConverter.getSqlTemplates();
        }

        @Override
        public Expression<?> getFieldExpression(RefExpr expr) {
            return exprConverter.getFieldExpression(expr);
        }
    }

    /**
     * 仅包含一个计划的Converter
     */
    @AllArgsConstructor
    private static class SingleQueryPlanPostFilterDslFieldExprVisitor extends PostFilterDslFieldExprVisitor {

        private final DslQueryBuilder.SubSqlTable subSqlTable;

        private final QueryPlan queryPlan;

        @Override
        protected MeasureQueryField resolveMeasure(String fieldName) {
            // Measures are looked up in the one plan this visitor was created with.
            return queryPlan.getMeasure(fieldName);
        }

        @Override
        protected DslQueryBuilder.SubSqlTable resolveSubSqlTable(MeasureQueryField measure) {
            // A single sub-table serves every measure, whatever measure is passed.
            return subSqlTable;
        }
    }
}
