/*
 * Maps tostring to a standard CAST for all dialects, so an argument col becomes CAST(col AS
 * VARCHAR); any further arguments are ignored.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.conversion;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * DEC 转为字符串函数
 *
 */
@SqlFunctionBinding(name = "tostring", dialects = "*")
public class TostringDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return "CAST(" + args[0] + " AS VARCHAR)";
    }
}
