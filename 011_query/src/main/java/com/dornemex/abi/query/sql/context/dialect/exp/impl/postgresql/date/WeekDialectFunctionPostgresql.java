/*
 * Computes a 1-based week-of-year number in SQL. Weeks start on Sunday unless the caller passes
 * exactly two arguments and the second is "Monday".
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "week", dialects = "postgresql")
public class WeekDialectFunctionPostgresql extends AbstractStringDialectFunction {

    @Override
    public String toSql(String... args) {
        boolean isSunDayFirst = args.length != 2 || !"Monday".equalsIgnoreCase(args[1]);
        // 周日开始
        if (isSunDayFirst) {
            // Adds the weekday of January 1, where Sunday is 0, to the day of the year. With
            // January 1 on a Wednesday, January 4 gives floor(6/7)+1=1 and Sunday January 5 gives
            // week 2.
            return String.format("floor((extract(doy from %1$s) + extract(dow from date_trunc('year', %1$s)) - 1) / 7) + 1", args[0]);
        } else {
            // Shifting January 1 by six days turns its DOW into the number of days since Monday,
            // so weeks roll over on Mondays.
            return String.format("floor((extract(doy from %1$s) + extract(dow from date_trunc('year', %1$s) + interval '6 day') - 1) / 7) + 1", args[0]);
        }
    }
}
