/*
 * Maps isoweek for StarRocks to WEEK_ISO on args[0], the ISO 8601 week number, where weeks start
 * on Monday and week 1 holds the year's first Thursday.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isoweek", dialects = "starrocks")
public class IsoweekDialectFunctionStarrocks implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        return String.format("WEEK_ISO(%s)", args[0]);
    }
}
