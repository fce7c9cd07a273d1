/*
 * Renders substitute for postgresql as REGEXP_REPLACE of the pattern args[1] with args[2] inside
 * args[0].
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "substitute", dialects = "postgresql")
public class SubstituteDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        if (args.length > 3) {
            // In postgresql's five-argument form the 1 is the start position and args[3] picks
            // which match is replaced.
            return String.format("REGEXP_REPLACE(%1$s, %2$s, %3$s, 1, %4$s)",
                    args[0], args[1], args[2], args[3]);
        }
        // With no flags argument postgresql replaces only the first match.
        return String.format("REGEXP_REPLACE(%1$s, %2$s, %3$s)",
                args[0], args[1], args[2]);
    }

}
