/*
 * Binds the expression function 'trim' under the wildcard dialect entry to the SQL name TRIM, with
 * everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * TRIM function dialect support.
 */
@SqlFunctionBinding(name = "trim", dialects = { "*" })
public class TrimDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "TRIM";
	}

}
