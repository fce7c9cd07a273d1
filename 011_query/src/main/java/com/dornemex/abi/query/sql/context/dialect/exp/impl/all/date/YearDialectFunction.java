/*
 * Emits YEAR(...) for every dialect; AbstractSimpleDialectFunction renders the arguments, and this
 * class supplies only the function name written.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * 年函数
 *
 */
@SqlFunctionBinding(name = "year", dialects = "*")
public class YearDialectFunction extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "YEAR";
    }
}
