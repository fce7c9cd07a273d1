/*
 * Renders the postgresql form of search, a case-insensitive find of args[0] in args[1] made by
 * lowering both sides, with an optional 1-based start position in args[2].
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "search", dialects = "postgresql")
public class SearchDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        if (args.length > 2) {
            // A miss stays 0 through the CASE instead of being shifted, and a hit adds start-1 to
            // map back into the full string. E.g. 'xAbA', 'a', start 3: tail 'ba' gives 2, and
            // 2+3-1 = 4.
            return String.format("(CASE WHEN STRPOS(SUBSTRING(LOWER(%1$s), %2$s), LOWER(%3$s)) = 0 THEN 0"
                    + " ELSE STRPOS(SUBSTRING(LOWER(%1$s), %2$s), LOWER(%3$s)) + (%2$s) - 1 END)",
                    args[1], args[2], args[0]);
        }
        return String.format("STRPOS(LOWER(%s), LOWER(%s))", args[1], args[0]);
    }

}
