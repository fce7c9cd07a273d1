/*
 * Maps the MEDIAN aggregate to StarRocks PERCENTILE_CONT of args[0] at fraction 0.5, which
 * interpolates between the two middle values when the row count is even.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "MEDIAN", dialects = "starrocks")
public class MedianDialectFunctionStarroccks implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        return String.format("PERCENTILE_CONT(%s, 0.5)", args[0]);
    }

}
