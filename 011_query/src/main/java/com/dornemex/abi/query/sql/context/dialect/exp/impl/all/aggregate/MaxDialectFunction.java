/*
 * Emits the SQL MAX aggregate for every dialect; AbstractSimpleDialectFunction renders the
 * arguments, and this class supplies only the name written.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * 最大值
 *
 */
@SqlFunctionBinding(name = "MAX", dialects = "*")
public class MaxDialectFunction extends AbstractSimpleDialectFunction {
    @Override
    public String getName() {
        return "MAX";
    }
}
