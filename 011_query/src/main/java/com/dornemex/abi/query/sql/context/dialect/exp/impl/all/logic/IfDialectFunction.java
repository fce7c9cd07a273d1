/*
 * Renders the if formula as a searched CASE expression for every dialect, taking the condition,
 * true value and optional false value as already-rendered SQL text.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.logic;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * if(条件, 真值, 假值) 函数
 *
 */
@SqlFunctionBinding(name = "if", dialects = "*")
public class IfDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        // 没有假值（或为 null）时不写 ELSE，结果为 NULL
        StringBuilder buf = new StringBuilder("CASE WHEN ").append(args[0]).append(" THEN ").append(args[1]);
        // At least two arguments are required; (a > 5, 1, 0) gives CASE WHEN a > 5 THEN 1 ELSE 0
        // END.
        if (args.length > 2 && args[2] != null) {
            buf.append(" ELSE ").append(args[2]);
        }
        return buf.append(" END").toString();
    }
}
