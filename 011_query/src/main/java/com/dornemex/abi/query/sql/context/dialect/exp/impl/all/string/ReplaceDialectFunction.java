package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * replace function dialect support.
 */
@SqlFunctionBinding(name = "replace", dialects = { "*" })
public class ReplaceDialectFunction implements DialectFunction {

	@Override
	public String toSql(final String... params) {
		// All four arguments are required. For 'abcdef', start 2 and length 3, the piece 'bcd' is
		// replaced with params[3] at that position only.
		return String.format("CONCAT(CONCAT(SUBSTRING(%1$s, 1, (%2$s) - 1), %4$s), SUBSTRING(%1$s, (%2$s) + (%3$s), CHAR_LENGTH(%1$s)))", params[0], params[1], params[2], params[3]);
	}

}
