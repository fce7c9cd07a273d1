/*
 * Renders firstday for StarRocks as the first day of the year, month or Sunday-started week that
 * holds args[0], chosen by the code in args[1]; any other code returns null.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "firstday", dialects = "starrocks")
public class FirstdayDialectFunctionStarrocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        // With only the date given, YD applies, so firstday(x) is the start of x's year.
        String type = "YD";
        if (args.length > 1) {
            type = args[1];
        }
        switch (type) {
            case "YD":
                // E.g. 2025-11-26 truncates to 2025-01-01, and MD below gives 2025-11-01.
                return String.format("DATE_TRUNC('year', %1$s)", args[0]);
            case "MD":
                return String.format("DATE_TRUNC('month', %1$s)", args[0]);
            case "WD":
                // Truncating the following day to week gives the Monday, and one day back the Sunday: 2025-11-26
                // gives 2025-11-23.
                return String.format("DATE_TRUNC('week',  %1$s + interval 1 day) - interval 1 day", args[0]);
            default:
                return null;
        }
    }
}
