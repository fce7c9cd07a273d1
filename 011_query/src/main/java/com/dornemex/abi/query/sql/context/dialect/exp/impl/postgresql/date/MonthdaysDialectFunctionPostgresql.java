/*
 * Counts the days in the argument's month: truncating to the 1st and adding '1 month -1 day'
 * reaches the last day, whose day number is returned. February 2024 gives 29.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "monthdays", dialects = "postgresql")
public class MonthdaysDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return String.format("EXTRACT(DAY FROM (DATE_TRUNC('month', %s) + INTERVAL '1 month -1 day'))", args[0]);
    }
}
