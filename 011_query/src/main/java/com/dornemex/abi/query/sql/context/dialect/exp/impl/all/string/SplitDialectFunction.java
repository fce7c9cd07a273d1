/*
 * Binds the expression function 'split' under the wildcard dialect entry to the SQL name
 * SPLIT_PART, with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * SPLIT function dialect support.
 */
@SqlFunctionBinding(name = "split", dialects = { "*" })
public class SplitDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "SPLIT_PART";
	}

}
