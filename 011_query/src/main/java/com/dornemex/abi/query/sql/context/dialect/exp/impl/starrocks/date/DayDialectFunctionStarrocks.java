/*
 * Binds the day function for StarRocks to the SQL name DAY, which getName supplies to
 * AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

@SqlFunctionBinding(name = "day", dialects = "starrocks")
public class DayDialectFunctionStarrocks extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "DAY";
    }
}
