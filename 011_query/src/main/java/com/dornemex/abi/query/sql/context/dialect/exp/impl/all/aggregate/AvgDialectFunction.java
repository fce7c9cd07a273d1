/*
 * Emits the SQL AVG aggregate for every dialect; argument rendering comes from
 * AbstractSimpleDialectFunction, and this class supplies only the function name it writes.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * avg 函数
 *
 */
@SqlFunctionBinding(name = "AVG", dialects = "*")
public class AvgDialectFunction extends AbstractSimpleDialectFunction {
    @Override
    public String getName() {
        return "AVG";
    }

}
