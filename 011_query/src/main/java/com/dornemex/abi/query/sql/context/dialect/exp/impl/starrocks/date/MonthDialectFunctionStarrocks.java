/*
 * Binds the month function for StarRocks to the SQL name MONTH, which getName supplies to
 * AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

@SqlFunctionBinding(name = "month", dialects = "starrocks")
public class MonthDialectFunctionStarrocks extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "MONTH";
    }
}
