/*
 * Renders a call as the name plus comma-joined arguments, so f with a and b gives f(a,b), and no
 * arguments give f().
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all;

import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

public abstract class AbstractSimpleDialectFunction implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return getName() + "(" + String.join(",", args) + ")";
    }

    protected abstract String getName();
}
