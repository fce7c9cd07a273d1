/*
 * Renders the minute function by passing the field name MINUTE and the first argument expression
 * to SqlUtils.extract. Extra arguments are ignored, and an empty array throws.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "minute", dialects = "postgresql")
public class MinuteDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return SqlUtils.extract("MINUTE", args[0]);
    }
}
