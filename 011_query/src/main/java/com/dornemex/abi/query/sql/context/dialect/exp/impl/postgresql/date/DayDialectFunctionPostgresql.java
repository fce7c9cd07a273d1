/*
 * Renders day-of-month by passing the field name DAY and the first argument expression to
 * SqlUtils.extract. Further arguments are ignored, and an empty argument array throws.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "day", dialects = "postgresql")
public class DayDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return SqlUtils.extract("DAY", args[0]);
    }
}
