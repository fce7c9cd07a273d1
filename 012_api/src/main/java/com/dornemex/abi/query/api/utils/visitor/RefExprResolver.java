/*
 * Expands calculated-field references in an expression tree and records which tables the remaining
 * references belong to. Operator children are visited, and a child whose visit returns a different
 * node is written back into the array from getSubExprs. A calculated field's reference is replaced
 * by the visited result of its field expression, so calculated fields that use other calculated
 * fields expand in turn. Any other reference adds the part of its name before the first dot to
 * queryTables, without duplicates and in first-seen order.
 */
package com.dornemex.abi.query.api.utils.visitor;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.context.QueryContext;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * RefExpr解析器，专门处理表达式树中的RefExpr节点：
 * 计算字段的RefExpr递归替换为其字段表达式，其余字段收集所属查询表名
 */
public class RefExprResolver extends AbstractExprVisitor<IExpr, QueryContext> {

    /**
     * Never cleared, so reusing one resolver across expressions gathers the tables of all of them.
     */
    private final List<String> queryTables = new ArrayList<>(); // 当前表达式的查询表名

    /**
     * 解析常量表达式，直接返回
     *
     * @param expr    常量表达式
     * @param context 查询上下文
     * @return 常量表达式
     */
    @Override
    public IExpr visitConstExpr(IExpr expr, QueryContext context) throws ExecuteException {
        // 常量表达式无需处理，直接返回
        return expr;
    }

    /**
     * 解析操作表达式，处理所有子表达式
     *
     * @param expr    操作表达式
     * @param context 查询上下文
     * @return 解析后的操作表达式
     */
    @Override
    public IExpr visitOpExpr(AbstractOpExpr expr, QueryContext context) throws ExecuteException {
        // 处理操作符，递归处理子表达式
        IExpr[] subExprs = expr.getSubExprs();
        if (subExprs != null) {
            for (int i = 0; i < subExprs.length; i++) {
                IExpr subExpr = subExprs[i];
                IExpr newSubExpr = subExpr.accept(this, context);
                // Identity comparison, so only a reference that was replaced is written back;
                // unchanged children are left alone.
                if (newSubExpr != subExpr) {
                    subExprs[i] = newSubExpr;
                }
            }
        }
        return expr;
    }

    /**
     * 解析引用表达式：计算字段替换为其解析后的字段表达式，否则记录表名并返回原表达式
     *
     * @param expr    引用表达式
     * @param context 查询上下文
     * @return 解析后的引用表达式
     */
    @Override
    public IExpr visit(RefExpr expr, QueryContext context) throws ExecuteException {
        String metaFieldName = expr.getName();
        // The context is dereferenced for every reference, so a query context is required.
        AbstractQueryField field = context.getQueryField(metaFieldName);
        if (field != null && field.isCalculatedField()) {
            IExpr fieldExp = QueryEngineUtils.getFieldExp(field, context);
            // A calculated field whose expression comes back null falls through and is recorded
            // like an ordinary reference.
            if (fieldExp != null) {
                // The field expression is itself visited, so references inside it are expanded and
                // their tables recorded.
                return fieldExp.accept(this, context);
            }
        }
        // Example: "orders.amount" records "orders", and a name without a dot records the whole
        // name.
        String[] split = metaFieldName.split("\\.");
        if (!queryTables.contains(split[0])) {
            queryTables.add(split[0]);
        }
        return expr;
    }

    /**
     * 解析变量表达式，直接返回
     *
     * @param expr    变量表达式
     * @param context 查询上下文
     * @return 变量表达式
     */
    @Override
    public IExpr visit(VariantExpr expr, QueryContext context) throws ExecuteException {
        return expr;
    }

    /**
     * Returns the live list, which keeps growing if this instance resolves further expressions.
     */
    public List<String> getQueryTables() {
        return queryTables;
    }
}
