/*
 * Binds the minute function for StarRocks to the SQL name MINUTE, which getName supplies to
 * AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

@SqlFunctionBinding(name = "minute", dialects = "starrocks")
public class MinuteDialectFunctionStarrocks extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "MINUTE";
    }
}
