/*
 * Renders isoweekyear by passing ISOYEAR and the first argument to SqlUtils.extract. The ISO
 * week-numbering year can differ near January 1; for example, 2021-01-01 belongs to ISO year 2020.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isoweekyear", dialects = "postgresql")
public class IsoweekyearDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return SqlUtils.extract("ISOYEAR", args[0]);
    }
}
