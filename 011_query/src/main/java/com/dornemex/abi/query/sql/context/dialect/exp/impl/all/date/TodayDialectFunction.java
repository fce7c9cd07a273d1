/*
 * Renders today as CURRENT_DATE for every dialect, written without parentheses; any arguments
 * passed are ignored.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * 获取当天
 *
 */
@SqlFunctionBinding(name = "today", dialects = "*")
public class TodayDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return "CURRENT_DATE";
    }
}
