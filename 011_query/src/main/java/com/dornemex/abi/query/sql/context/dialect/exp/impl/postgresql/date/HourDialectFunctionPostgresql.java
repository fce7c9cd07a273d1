/*
 * Renders the hour function by passing the field name HOUR and the first argument expression to
 * SqlUtils.extract. Extra arguments are ignored, and an empty array throws.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "hour", dialects = "postgresql")
public class HourDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return SqlUtils.extract("HOUR", args[0]);
    }
}
