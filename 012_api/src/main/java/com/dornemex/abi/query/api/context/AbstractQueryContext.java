/*
 * Holds the state shared while one query plan is compiled: the tables referenced so far, a lookup
 * from table-qualified field expressions to fields, and a record of formula strings with the field
 * ids that used them. canSkip asks the subclass, through isInvalidExprNode, whether any function
 * node makes an expression skippable. Cloning keeps the table set but drops the formula record, so
 * a clone starts duplicate detection empty.
 */
package com.dornemex.abi.query.api.context;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.utils.visitor.FunctionExprExtractor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractQueryContext implements QueryContext {
    /**
     * 日历对象
     */
    private static final Calendar CALENDAR = Calendar.getInstance();

    /**
     * 已引用的查询表列表
     */
    private final Set<QueryTable> referencedQueryTables = new LinkedHashSet<>();

    /**
     * 记录唯一表达式
     */
    private Map<String, List<String>> uniqueExpMap;

    /**
     * 获取日历对象
     *
     * @return 日历对象
     */
    public Calendar getCalendar() {
        return CALENDAR;
    }

    /**
     * 添加查询表
     *
     * @param queryTable 查询表
     */
    @Override
    public void addTable(QueryTable queryTable) {
        //用于添加查询表
        referencedQueryTables.add(queryTable);
    }

    /**
     * 获取查询字段
     *
     * @param exp 表达式
     * @return 查询字段
     */
    @Override
    public AbstractQueryField getQueryField(String exp) {
        // Only expressions with exactly one dot are looked up: "orders.amount" matches table
        // "orders", while "amount" or "a.b.c" return null. The whole expression, not just the
        // field part, is passed to getField.
        String[] split = exp.split("\\.");
        if (split.length == 2) {
            String tableName = split[0];
            for (QueryTable queryTable : referencedQueryTables) {
                if (queryTable.getName().equals(tableName)) {
                    return queryTable.getField(exp);
                }
            }
        }
        return null;
    }

    /**
     * 判断是否可以跳过
     *
     * @param expr 表达式
     * @return 是否可以跳过
     */
    @Override
    public boolean canSkip(IExpr expr) {
        try {
            // Returns true when at least one function node satisfies isInvalidExprNode; if
            // extraction throws, the expression is treated as not skippable.
            List<AbstractFunctionExpr> functions = FunctionExprExtractor.getFunctions(expr, this::isInvalidExprNode);
            return !functions.isEmpty();
        } catch (ExecuteException e) {
            return false;
        }
    }

    /**
     * 判断是否是无效表达式节点
     *
     * @param function 函数表达式
     * @return 是否是无效表达式节点
     */
    public abstract boolean isInvalidExprNode(AbstractFunctionExpr function);

    /**
     * 记录非重复字段
     *
     * @param exp     表达式
     * @param fieldId 字段ID
     * @return 是否重复
     */
    public boolean putUniqueExp(String exp, String fieldId) {
        if (uniqueExpMap == null) {
            uniqueExpMap = new HashMap<>();
        }
        // Checked before adding, so the first call for a formula returns false and later calls
        // return true while still appending their id: ("sum(a)","f1") gives false, then
        // ("sum(a)","f2") gives true, and the list becomes [f1, f2].
        boolean result = uniqueExpMap.containsKey(exp);
        uniqueExpMap.computeIfAbsent(exp, k -> new ArrayList<>()).add(fieldId);
        return result;
    }

    /**
     * 获取表达式对应的字段ID
     *
     * @param exp 表达式
     * @return 字段ID
     */
    public List<String> getFieldIds4Exp(String exp) {
        // Returns null both before anything is recorded and for a formula that was never recorded.
        if (uniqueExpMap == null) {
            return null;
        }
        return uniqueExpMap.get(exp);
    }

    /**
     * 克隆
     *
     * @return 克隆对象
     * @throws CloneNotSupportedException 克隆异常
     */
    @Override
    public AbstractQueryContext clone() throws CloneNotSupportedException {
        AbstractQueryContext clone = (AbstractQueryContext) super.clone();
        // super.clone is shallow, so the clone shares the referencedQueryTables set with the
        // original; only the formula record is reset.
        clone.uniqueExpMap = null;
        return clone;
    }
}
