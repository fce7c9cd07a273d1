package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

/**
 * Week of the day function.
 * . Input parameters:
 * .     arg0 - date field
 * .     arg1 -Which day of the week to start
 * .      1：Sunday as the starting day of the week
 * .      2: Monday as the starting day of the week
 * .      other: Monday as the starting day of the week, counted from 0
 */
@SqlFunctionBinding(name = "weekday", dialects = "starrocks")
public class WeekdayDialectFunctionStarrocks extends AbstractStringDialectFunction {

    /**
     * Picks a StarRocks day-of-week expression from the numeric type in arg1.
     */
    @Override
    public String toSql(String... args) {
        // Type 1 is the default, so a call with one argument counts 1 to 7 from Sunday.
        int type = 1;
        if (args.length == 2) {
            try {
                type = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                type = 1;
            }
        }
        switch (type) {
            case 1:
                //Sundays start. The returned result is an integer between 1 (Sunday) and 7 (Saturday).
                return  String.format("DAYOFWEEK(%s)", args[0]);
            case 2:
                //Monday is the first day of the week. The returned result is an integer between 1 (Monday) and 7 (Sunday).
                return  String.format("DAYOFWEEK_ISO(%s)", args[0]);
            // Any other number, including 0 or 3, gives a count from zero with Monday first, so
            // Sunday is 6.
            default:
                //Monday: 0, Tuesday: 1, Wednesday: 2, Thursday: 3
                return  String.format("DAYOFWEEK_ISO(%s) - 1", args[0]);
        }
    }
}
