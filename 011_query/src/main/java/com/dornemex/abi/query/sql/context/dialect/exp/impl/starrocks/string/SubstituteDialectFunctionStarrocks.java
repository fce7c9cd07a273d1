/*
 * Maps the generic substitute function onto the StarRocks REPLACE function when that dialect
 * renders SQL.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name="substitute",dialects="starrocks")
public class SubstituteDialectFunctionStarrocks implements DialectFunction {
    @Override
    public String toSql(String... args) {
        // Expects three already formatted arguments in order: the source text, the text to find,
        // and the replacement.
        return String.format("REPLACE(%1$s, %2$s, %3$s)", args[0], args[1], args[2]);
    }
}
