/*
 * Renders the postgresql form of find: the 1-based position of args[0] inside args[1], or 0 when
 * it isn't there, with an optional 1-based start position in args[2].
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "find", dialects = "postgresql")
public class FindDialectFunctionPostgresql implements DialectFunction {
    @Override
    public String toSql(String ... args) {
        if (args.length > 2) {
            // STRPOS runs on the tail from args[2] and is shifted back by start-1; NULLIF turns a
            // miss into NULL so the shift can't make it nonzero, and COALESCE restores 0. E.g.
            // 'abcabc', 'c', start 4: tail 'abc' gives 3, and 3+4-1 = 6.
            return String.format("COALESCE(NULLIF(STRPOS(SUBSTRING(%1$s, %2$s), %3$s), 0) + %2$s - 1, 0)", args[1], args[2], args[0]);
        }
        return String.format("STRPOS(%s, %s)", args[1], args[0]);
    }
}
