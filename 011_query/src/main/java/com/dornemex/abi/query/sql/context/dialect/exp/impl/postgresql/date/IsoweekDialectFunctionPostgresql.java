/*
 * Renders isoweek by passing the field name WEEK and the first argument to SqlUtils.extract.
 * PostgreSQL's WEEK field numbers ISO 8601 weeks, which start on Monday.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isoweek", dialects = "postgresql")
public class IsoweekDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return SqlUtils.extract("WEEK", args[0]);
    }
}
