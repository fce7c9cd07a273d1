/*
 * Renders quarter by formatting the argument with TO_CHAR pattern Q and casting that digit to
 * numeric, so May gives 2.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "quarter", dialects = "postgresql")
public class QuarterDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return String.format("TO_CHAR(%s, 'Q')::numeric", args[0]);
    }
}
