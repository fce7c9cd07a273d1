package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * SEARCH function dialect support.
 */
@SqlFunctionBinding(name = "search", dialects = { "*" })
public class SearchDialectFunction implements DialectFunction {

	@Override
	public String toSql(String... params) {
		// Both sides are lowered, so the match ignores case; params[0] is sought in params[1]. A
		// third argument is the start, taken as FIND takes it on the lowered sides.
		if (params.length > 2) {
			return new FindDialectFunction().toSql("LOWER(" + params[0] + ")", "LOWER(" + params[1] + ")", params[2]);
		}
		return String.format("INSTR(LOWER(%s), LOWER(%s))", params[1], params[0]);
	}

}
