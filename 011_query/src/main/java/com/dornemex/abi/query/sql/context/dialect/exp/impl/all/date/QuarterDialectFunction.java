/*
 * Renders quarter as QUARTER(x) for all dialects; the %1$s placeholder refers to the first
 * argument, and any others are unused.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * 季度函数
 *
 */
@SqlFunctionBinding(name = "quarter", dialects = "*")
public class QuarterDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return String.format("QUARTER(%1$s)", args[0]);
    }
}
