package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "lastday", dialects = "starrocks")
public class LastdayDialectFunctionStarrocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        // Defaults to the year end; an unknown type yields null.
        String type = "YD";
        if (args.length > 1) {
            type = args[1];
        }

        switch (type) {
            case "YD":
                return String.format("LAST_DAY(%1$s, 'year')", args[0]);
            case "MD":
                return String.format("LAST_DAY(%1$s, 'month')", args[0]);
            case "WD":
                // Shifted by one day so a Sunday joins the following Monday-based week; that Monday
                // plus 5 days is the Saturday, ending the Sunday-based week firstday uses:
                // 2025-11-26 gives 2025-11-29.
                return String.format("DATE_TRUNC('week', %1$s + INTERVAL 1 day) + INTERVAL 5 day", args[0]);
            default:
                return null;
        }
    }
}
