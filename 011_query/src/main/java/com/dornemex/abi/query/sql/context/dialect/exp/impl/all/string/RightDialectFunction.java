/*
 * Binds the expression function 'right' under the wildcard dialect entry to the SQL name RIGHT,
 * with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * RIGHT function dialect support.
 */
@SqlFunctionBinding(name = "right", dialects = { "*" })
public class RightDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "RIGHT";
	}

}
