/*
 * Builds date arithmetic by appending signed day, month and year intervals, taken from arguments
 * one to three, to the first argument expression.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "nextday", dialects = "postgresql")
public class NextdayDialectFunctionPostgresql extends AbstractStringDialectFunction {

    /**
     * Prints the SQL for now() shifted by one day, one month and one year.
     */
    public static void main(String[] args) {
        NextdayDialectFunctionPostgresql nextdayDialectFunctionPostgresql = new NextdayDialectFunctionPostgresql();
        System.out.println(nextdayDialectFunctionPostgresql.toSql("now()", "1", "1", "1"));
    }

    @Override
    public String toSql(String... args) {

        // The base expression is copied as given, without parentheses. Each optional offset
        // appends its own term in the order day, then month, then year.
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
        int num = QueryEngineUtils.str2int(str, 0);
        // A count of zero appends nothing, so ("d", "0", "3") yields "d + INTERVAL '3 month'".
        if (num == 0) {
            return;
        }
        // The operator carries the sign and the literal holds the magnitude, so -2 days becomes "
        // - INTERVAL '2 day'".
        sql.append(num > 0 ? " + " : " - ")
           .append("INTERVAL '")
           .append(Math.abs(num))
           .append(" ")
           .append(interval)
           .append("'");
    }
}
