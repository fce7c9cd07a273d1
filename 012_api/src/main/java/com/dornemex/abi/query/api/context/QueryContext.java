package com.dornemex.abi.query.api.context;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.QueryTable;

/**
 * State used while compiling a plan: referenced tables, field lookup, formula parsing and the skip
 * decision. Extends Cloneable so that implementations can override clone.
 */
public interface QueryContext extends Cloneable {
    /**
     * 添加一个在查询计划中引用的数据表
     *
     * @param queryTable 数据表
     */
    void addTable(QueryTable queryTable);

    /**
     * 根据字段名查询字段
     *
     * @param name 字段名
     * @return 字段
     */
    AbstractQueryField getQueryField(String name);

    /**
     * 上下文语法解析功能
     *
     * @param expr 计算公式
     * @return 计算公式抽象语法树
     */
    IExpr parseExpr(String expr);

    /**
     * 判断计算公式是否能被跳过
     *
     * @param expr 计算公式
     * @return true: 可以跳过; false: 不可以跳过
     */
    boolean canSkip(IExpr expr);
}
