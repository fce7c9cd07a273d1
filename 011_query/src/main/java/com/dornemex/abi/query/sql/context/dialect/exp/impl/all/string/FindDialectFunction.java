/*
 * Turns a FIND call into SQL INSTR, seeking params[0] inside params[1], optionally starting from
 * the position given in params[2].
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.string;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * FIND function dialect support.
 */
@SqlFunctionBinding(name = "find", dialects = { "*" })
public class FindDialectFunction implements DialectFunction {

	@Override
	public String toSql(final String... params) {
        if (params.length > 2) {
            // Example: needle 'c', text 'abcabc', start 4: INSTR on 'abc' gives 3, then 3 + 4 - 1
            // = 6, while no match stays 0.
            return String.format("CASE WHEN INSTR(SUBSTRING(%1$s, %3$s), %2$s) = 0 THEN 0 ELSE INSTR(SUBSTRING(%1$s, %3$s), %2$s) + %3$s - 1 END", params[1], params[0], params[2]);
        }
		return String.format("INSTR(%1$s, %2$s)", params[1], params[0]);
	}

}
