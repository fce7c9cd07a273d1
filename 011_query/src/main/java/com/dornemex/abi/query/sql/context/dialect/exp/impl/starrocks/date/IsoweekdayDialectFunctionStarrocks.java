/*
 * Maps isoweekday for StarRocks to DAYOFWEEK_ISO on args[0], which numbers Monday as 1 through
 * Sunday as 7, as ISO 8601 does.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isoweekday", dialects = "starrocks")
public class IsoweekdayDialectFunctionStarrocks implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        return String.format("DAYOFWEEK_ISO(%s)", args[0]);
    }
}
