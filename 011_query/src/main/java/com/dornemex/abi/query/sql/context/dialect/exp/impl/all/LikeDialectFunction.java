/*
 * Renders like, bound to all dialects, as an infix operator on the first two arguments, so name
 * and 'a%' give name like 'a%'.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "like", dialects = {"*"})
public class LikeDialectFunction implements DialectFunction {

    @Override
    public String toSql(String... args) {
        return args[0] + " like " + args[1];
    }
}
