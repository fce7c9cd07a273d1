/*
 * Binds the expression function 'len' under the wildcard dialect entry to the SQL name LENGTH, not
 * LEN, with everything else inherited from AbstractSimpleDialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractSimpleDialectFunction;

/**
 * LEN function dialect support.
 */
@SqlFunctionBinding(name = "len", dialects = { "*" })
public class LenDialectFunction extends AbstractSimpleDialectFunction {

	@Override
	protected String getName() {
		return "LENGTH";
	}

}
