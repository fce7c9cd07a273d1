/*
 * Renders monthdays for StarRocks as the day number of the last day of args[0]'s month, which is
 * that month's length; e.g. any date in February 2024 gives 29.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "monthdays", dialects = "starrocks")
public class MonthdaysDialectFunctionStarrocks implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        return String.format("dayofmonth(last_day(%s))", args[0]);
    }
}
