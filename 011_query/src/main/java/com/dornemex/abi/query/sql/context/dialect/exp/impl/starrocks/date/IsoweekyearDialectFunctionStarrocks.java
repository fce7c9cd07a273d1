package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "isoweekyear", dialects = "starrocks")
public class IsoweekyearDialectFunctionStarrocks implements DialectFunction {

    @Override
    public String toSql(String ... args) {
        // Shifts to the Thursday of the Monday-based week first: Sunday 2023-01-01 moves 3 days
        // back, giving 2022.
        return String.format("YEAR(%1$s + INTERVAL (4 - DAYOFWEEK_ISO(%1$s)) DAY)", args[0]);
    }
}
