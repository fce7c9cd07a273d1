/*
 * Renders isoweekday by passing ISODOW and the first argument to SqlUtils.extract. PostgreSQL's
 * ISODOW numbers Monday 1 through Sunday 7, unlike DOW, which counts Sunday as 0.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isoweekday", dialects = "postgresql")
public class IsoweekdayDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return SqlUtils.extract("ISODOW", args[0]);
    }
}
