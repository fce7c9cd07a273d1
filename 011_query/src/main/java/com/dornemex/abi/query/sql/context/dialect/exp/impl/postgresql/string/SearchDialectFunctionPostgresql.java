package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "search", dialects = "postgresql")
public class SearchDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        // Both sides go through LOWER, so the match ignores case; args[0] is sought within
        // args[1].
        if (args.length > 2) {
            return String.format("STRPOS(SUBSTRING(LOWER(%s), %s), LOWER(%s))", args[1], args[2], args[0]);
        }
        return String.format("STRPOS(LOWER(%s), LOWER(%s))", args[1], args[0]);
    }

}
