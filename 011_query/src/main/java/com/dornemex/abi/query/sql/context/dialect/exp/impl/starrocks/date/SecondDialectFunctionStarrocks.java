/*
 * Binds the second function for StarRocks to the SQL name SECOND, which getName supplies to
 * AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

@SqlFunctionBinding(name = "second", dialects = "starrocks")
public class SecondDialectFunctionStarrocks extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "SECOND";
    }
}
