/*
 * Renders isnull, bound to all dialects via *, as a postfix test on the first argument, so x gives
 * x is null; extra arguments are ignored.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isnull", dialects = {"*"})
public class IsnullDialectFunction implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return args[0] + " is null";
    }
}
