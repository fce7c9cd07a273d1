/*
 * Binds the hour function for StarRocks to the SQL name HOUR, which getName supplies to
 * AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

@SqlFunctionBinding(name = "hour", dialects = "starrocks")
public class HourDialectFunctionStarrocks extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "HOUR";
    }
}
