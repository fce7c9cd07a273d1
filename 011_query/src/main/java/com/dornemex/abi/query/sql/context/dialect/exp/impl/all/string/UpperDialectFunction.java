/*
 * Binds the expression function 'upper' under the wildcard dialect entry to the SQL name UPPER,
 * with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * UPPER function dialect support.
 */
@SqlFunctionBinding(name = "upper", dialects = { "*" })
public class UpperDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "UPPER";
	}

}
