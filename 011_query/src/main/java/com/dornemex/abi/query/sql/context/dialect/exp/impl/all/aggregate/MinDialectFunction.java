/*
 * Emits the SQL MIN aggregate for every dialect; AbstractSimpleDialectFunction renders the
 * arguments, and this class supplies only the name written.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * 最小值
 *
 */
@SqlFunctionBinding(name = "MIN", dialects = "*")
public class MinDialectFunction extends AbstractSimpleDialectFunction {
    @Override
    public String getName() {
        return "MIN";
    }
}
