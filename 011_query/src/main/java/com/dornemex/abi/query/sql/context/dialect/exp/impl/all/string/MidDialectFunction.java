/*
 * Binds the expression function 'mid' under the wildcard dialect entry to the SQL name SUBSTRING,
 * with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * MID function dialect support.
 */
@SqlFunctionBinding(name = "mid", dialects = { "*" })
public class MidDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "SUBSTRING";
	}

}
