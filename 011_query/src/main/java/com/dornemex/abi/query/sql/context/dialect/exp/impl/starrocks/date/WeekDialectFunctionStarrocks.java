package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

/**
 * Week number function implementation
 * . Get current week of the year
 * .
 * . Input parameters:
 * .     arg0 - date field
 * .     arg1 - first day of the week: "Monday" starts weeks on Monday, anything else on Sunday
 */
@SqlFunctionBinding(name = "week", dialects = "starrocks")
public class WeekDialectFunctionStarrocks extends AbstractStringDialectFunction {
    /**
     * Builds a StarRocks expression that counts weeks from the week holding January 1, so that
     * first, possibly partial, week is week 1.
     */
    @Override
    public String toSql(String... args) {
        // Weeks start on Monday only with exactly two arguments and a second one equal to
        // "Monday", ignoring case; a missing or different value gives Sunday.
        boolean isSunDayFirst = args.length != 2 || !"Monday".equalsIgnoreCase(args[1]);
        if(isSunDayFirst){
            //When Sundays are first, DAYOFWEEK(<date>) counts days from Sunday (1) to Saturday (7)
            return String.format("DAYS_DIFF(%1$s - INTERVAL DAYOFWEEK(%1$s) DAY, MAKEDATE(YEAR(%1$s), 1) - INTERVAL DAYOFWEEK(MAKEDATE(YEAR(%1$s), 1)) DAY) DIV 7 + 1", args[0]);
        }
        //When Monday comes first, DAYOFWEEK_ISO(<date>) counts days from Monday (1) to Sunday (7).
        return String.format("DAYS_DIFF(%1$s - INTERVAL DAYOFWEEK_ISO(%1$s) DAY, MAKEDATE(YEAR(%1$s), 1) - INTERVAL DAYOFWEEK_ISO(MAKEDATE(YEAR(%1$s), 1)) DAY) DIV 7 + 1", args[0]);
    }

}
