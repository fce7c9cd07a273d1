/*
 * Renders nextday for StarRocks by appending interval arithmetic to the date expression args[0].
 * args[1], args[2] and args[3], when present, are offsets in days, months and years, appended in
 * that order.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "nextday", dialects = "starrocks")
public class NextdayDialectFunctionStarrocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        StringBuilder sql = new StringBuilder(args[0]);
        if (args.length > 1) {
            buildIntervalStr(args[1], "day", sql);
        }
        if (args.length > 2) {
            buildIntervalStr(args[2], "month", sql);
        }
        if (args.length > 3) {
            buildIntervalStr(args[3], "year", sql);
        }
        return sql.toString();
    }

    private void buildIntervalStr(String str, String interval, StringBuilder sql) {
        // Each offset goes through QueryEngineUtils.str2int with a default of 0, and an offset of
        // 0 appends nothing.
        int num = QueryEngineUtils.str2int(str, 0);
        if (num == 0) {
            return;
        }
        // The sign picks + or -, and the absolute value follows INTERVAL. E.g. x, 1, -2 gives x +
        // INTERVAL 1 day - INTERVAL 2 month.
        sql.append(num > 0 ? " + " : " - ").append("INTERVAL ").append(Math.abs(num)).append(" ").append(interval);
    }
}
