/*
 * Emits the SQL COUNT aggregate for every dialect; AbstractSimpleDialectFunction renders the
 * arguments, and this class supplies only the function name written.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * 计数函数
 *
 */
@SqlFunctionBinding(name = "COUNT", dialects = "*")
public class CountDialectFunction extends AbstractSimpleDialectFunction {
    @Override
    public String getName() {
        return "COUNT";
    }
}
