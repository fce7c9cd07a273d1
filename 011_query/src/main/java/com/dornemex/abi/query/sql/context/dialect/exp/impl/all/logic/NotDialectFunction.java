/*
 * Emits NOT for every dialect; AbstractSimpleDialectFunction renders the operand, and this class
 * supplies only the keyword written.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.logic;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * not
 *
 */
@SqlFunctionBinding(name = "not", dialects = "*")
public class NotDialectFunction extends AbstractSimpleDialectFunction {

    @Override
    protected String getName() {
        return "NOT";
    }
}
