/*
 * Renders and: a single argument passes through without parentheses. Otherwise the arguments are
 * joined with AND inside parentheses, so a, b, c gives (a AND b AND c).
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.logic;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;

/**
 * and
 *
 */
@SqlFunctionBinding(name = "and", dialects = "*")
public class AndDialectFunction extends AbstractMultiOpDialectFunction {

    @Override
    public String toSql(String... args) {
        if (args.length == 1) {
            return args[0];
        }
        return String.format("(%s)", String.join(" AND ", args));
    }

    @Override
    protected String getName() {
        return "and";
    }
}
