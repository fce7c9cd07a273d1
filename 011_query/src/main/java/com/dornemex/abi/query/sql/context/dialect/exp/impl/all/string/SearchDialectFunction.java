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
		// third argument is the start: as in FIND, the tail from there is searched with the
		// two-argument INSTR and the hit shifted back.
		if (params.length > 2) {
			return String.format("CASE WHEN INSTR(SUBSTRING(LOWER(%1$s), %3$s), LOWER(%2$s)) = 0 THEN 0 ELSE INSTR(SUBSTRING(LOWER(%1$s), %3$s), LOWER(%2$s)) + (%3$s) - 1 END", params[1], params[0], params[2]);
		}
		return String.format("INSTR(LOWER(%s), LOWER(%s))", params[1], params[0]);
	}

}
