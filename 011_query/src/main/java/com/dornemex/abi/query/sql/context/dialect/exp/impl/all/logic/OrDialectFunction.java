/*
 * Renders or: a single argument passes through without parentheses. Otherwise the arguments are
 * joined with OR inside parentheses, so a, b gives (a OR b).
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.logic;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;

/**
 * or
 *
 */
@SqlFunctionBinding(name = "or", dialects = "*")
public class OrDialectFunction extends AbstractMultiOpDialectFunction {

    @Override
    public String toSql(String... args) {
        if (args.length == 1) {
            return args[0];
        }
        return String.format("(%s)", String.join(" OR ", args));
    }

    @Override
    protected String getName() {
        return "or";
    }
}
