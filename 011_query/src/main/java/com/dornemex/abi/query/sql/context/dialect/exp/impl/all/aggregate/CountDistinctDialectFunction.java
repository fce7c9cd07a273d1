/*
 * Turns COUNTD into COUNT(DISTINCT x) for all dialects, so an argument col gives COUNT(DISTINCT
 * col); only the first argument is used.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * 不重复计数函数
 *
 */
@SqlFunctionBinding(name = "COUNTD", dialects = "*")
public class CountDistinctDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return "COUNT(DISTINCT " + args[0] + ")";
    }
}
