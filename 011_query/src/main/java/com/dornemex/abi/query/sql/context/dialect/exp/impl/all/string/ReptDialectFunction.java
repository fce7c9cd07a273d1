/*
 * Binds the expression function 'rept' under the wildcard dialect entry to the SQL name REPEAT,
 * with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * REPT function dialect support.
 */
@SqlFunctionBinding(name = "rept", dialects = { "*" })
public class ReptDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "REPEAT";
	}

}
