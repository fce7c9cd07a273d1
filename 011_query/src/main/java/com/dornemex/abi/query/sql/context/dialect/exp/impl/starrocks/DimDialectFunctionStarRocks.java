/*
 * Renders the date expression args[0] at the granularity code in args[1] as a StarRocks number, so
 * several parts can combine into one sortable integer. A missing, null or unknown code returns
 * args[0] unchanged.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "dim", dialects = "starrocks")
public class DimDialectFunctionStarRocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        // The length is checked before args[1] is read, so a one-argument call doesn't index past
        // the array.
        if (args.length < 2 || args[1] == null) {
            return args[0];
        }
        switch (args[1]) {
            case "DATE_YEAR":
                return String.format("YEAR(%s)", args[0]);
            case "DATE_QUARTER":
                return String.format("QUARTER(%s)", args[0]);
            case "DATE_MONTH":
                return String.format("MONTH(%s)", args[0]);
            case "DATE_DAY":
                return String.format("DAY(%s)", args[0]);
            case "DATE_YQ":
                // Year times 10 leaves one digit for the quarter, e.g. 2025 Q3 gives 20253.
                return String.format("(YEAR(%1$s) * 10 + QUARTER(%1$s))", args[0]);
            case "DATE_YM":
                // Two digits for the month, e.g. November 2025 gives 202511.
                return String.format("(YEAR(%1$s) * 100 + MONTH(%1$s))", args[0]);
            case "DATE_YMD":
                // Fixed-width digits keep the numbers in date order, e.g. 2025-11-24 gives
                // 20251124.
                return String.format("(YEAR(%1$s) * 10000 + MONTH(%1$s) * 100 + DAY(%1$s))", args[0]);
            default:
                return args[0];
        }
    }

}
