/*
 * Turns a datediff call into PostgreSQL SQL, choosing the formula by the unit code in the third
 * argument.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "datediff", dialects = "postgresql")
public class DatediffDialectFunctionPostgresql extends AbstractStringDialectFunction {

    @Override
    public String toSql(String... args) {
        String startDateArg = args[0];
        String endDateArg = args[1];
        String typeArg = args[2];

        // age is given the end date first, so the interval is positive when the end is later. For
        // example, age between 2024-03-15 and 2023-01-10 is 1 year 2 mons 5 days, so Y gives 1, M
        // gives 1*12+2=14, MD gives 5 and YM gives 2. YD gives 2024-03-15 minus 2024-01-10, which
        // is 65 days.
        return switch (typeArg) {
            case "Y" -> String.format("date_part('year', age(%s, %s))", endDateArg, startDateArg);
            case "M" -> String.format("date_part('year', age(%1$s, %2$s)) * 12 + date_part('month', age(%1$s, %2$s))", endDateArg, startDateArg);
            case "D" -> String.format("EXTRACT(DAY FROM (DATE_TRUNC('day', %s) - DATE_TRUNC('day',  %s)))", endDateArg, startDateArg);
            case "MD" -> String.format("date_part('day', age(%s, %s))", endDateArg, startDateArg);
            case "YM" -> String.format("date_part('month', age(%s, %s))", endDateArg, startDateArg);
            case "YD" -> String.format(
                    "((%1$s)::date - ((%2$s)::date " +
                            "+ date_part('year', age((%1$s)::date, (%2$s)::date)) * INTERVAL '1 year')::date)", endDateArg, startDateArg);
            // Any other unit code, including a case mismatch such as "y", returns null instead of
            // SQL.
            default -> null;
        };
    }
}
