/*
 * Emits the SQL SUM aggregate for every dialect; AbstractSimpleDialectFunction renders the
 * arguments, and this class supplies only the name written.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * 求和
 *
 */
@SqlFunctionBinding(name = "SUM", dialects = "*")
public class SumDialectFunction extends AbstractSimpleDialectFunction {
    @Override
    public String getName() {
        return "SUM";
    }
}
