package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "date", dialects = "starrocks")
public class DateDialectFunctionStarrocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        // Arguments land inside one quoted literal, so 2025, 11, 24 give STR2DATE('2025-11-24',
        // ...); %% keeps the % signs through String.format.
        return String.format("STR2DATE('%1$s-%2$s-%3$s', '%%Y-%%m-%%d')", args[0], args[1], args[2]);
    }

}
