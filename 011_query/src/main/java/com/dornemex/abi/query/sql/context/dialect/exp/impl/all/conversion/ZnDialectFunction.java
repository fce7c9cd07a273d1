/*
 * Maps zn to COALESCE(x, 0) for all dialects, so a NULL value of the first argument yields 0 and
 * other values pass unchanged.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.conversion;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * 将NULL转为0
 *
 */
@SqlFunctionBinding(name = "zn", dialects = "*")
public class ZnDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return "COALESCE(" + args[0] + ", 0)";
    }
}
