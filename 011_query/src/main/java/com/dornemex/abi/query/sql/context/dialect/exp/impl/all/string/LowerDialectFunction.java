/*
 * Binds the expression function 'lower' under the wildcard dialect entry to the SQL name LOWER,
 * with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * LOWER function dialect support.
 */
@SqlFunctionBinding(name = "lower", dialects = { "*" })
public class LowerDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "LOWER";
	}

}
