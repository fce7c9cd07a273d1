/*
 * Renders the date function as PostgreSQL make_date, with the first three argument strings as
 * year, month and day.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "date", dialects = "postgresql")
public class DateDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        // Arguments past the third are ignored, and fewer than three throw
        // ArrayIndexOutOfBoundsException.
        return String.format("make_date(%s, %s, %s)", args[0], args[1], args[2]);
    }
}
