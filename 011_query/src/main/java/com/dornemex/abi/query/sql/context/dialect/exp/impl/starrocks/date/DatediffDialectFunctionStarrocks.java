/*
 * Renders datediff for StarRocks, with args[0] the start date, args[1] the end date and args[2] a
 * unit code. Y, M and D count whole units from start to end. MD, YM and YD give what is left past
 * whole months or years, and any other code returns null.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "datediff", dialects = "starrocks")
public class DatediffDialectFunctionStarrocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        // All three arguments are read up front, so the unit code must be passed even for Y, M and
        // D.
        String startDateArg = args[0];
        String endDateArg = args[1];
        String typeArg = args[2];

        switch (typeArg) {
            case "Y":
                // DATE_DIFF takes the later date first, so end goes before start and a later end
                // gives a positive count.
                return String.format("DATE_DIFF('year', %s, %s)", endDateArg, startDateArg);
            case "M":
                return String.format("DATE_DIFF('month', %s, %s)", endDateArg, startDateArg);
            case "D":
                return String.format("DATE_DIFF('day', %s, %s)", endDateArg, startDateArg);
            case "MD":
                // Adds the whole months between the dates to the start, then counts the days left:
                // 2025-01-20 to 2025-03-05 is 1 month, reaching 2025-02-20, then 13 days.
                return String.format("datediff(%1$s, date_add(%2$s, interval timestampdiff(month, %2$s, %1$s) month))", endDateArg, startDateArg);
            case "YM":
                // Whole months past whole years: 2024-11-20 to 2025-02-15 is 2 months.
                return String.format("MOD(timestampdiff(month, %2$s, %1$s), 12)", endDateArg, startDateArg);
            case "YD":
                // Same as MD with whole years: 2023-03-10 to 2025-01-05 is 1 year, reaching
                // 2024-03-10, then 301 days.
                return String.format("datediff(%1$s, date_add(%2$s, interval timestampdiff(year, %2$s, %1$s) year))", endDateArg, startDateArg);
            default:
                return null;
        }
    }
}
