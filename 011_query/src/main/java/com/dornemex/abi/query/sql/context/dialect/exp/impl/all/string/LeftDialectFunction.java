/*
 * Binds the expression function 'left' under the wildcard dialect entry to the SQL name LEFT, with
 * everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * LEFT function dialect support.
 */
@SqlFunctionBinding(name = "left", dialects = { "*" })
public class LeftDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "LEFT";
	}

}
