package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

/**
 * Last day of the year, month or week containing args[0].
 */
@SqlFunctionBinding(name = "lastday", dialects = "postgresql")
public class LastdayDialectFunctionPostgresql extends AbstractStringDialectFunction {
    /**
     * With one argument the type is "YD". An unknown type returns null.
     */
    @Override
    public String toSql(String... args) {
        // 获取类型，默认为 "YD"
        String type = "YD";
        if (args.length > 1) {
            type = args[1];
        }

        return switch (type) {
            // Start of the year plus one year minus one day lands on December 31.
            case "YD" -> String.format("DATE_TRUNC('year', %1$s) + INTERVAL '1 years -1 days'", args[0]);
            case "MD" -> String.format("DATE_TRUNC('month', %1$s) + INTERVAL '1 months -1 days'", args[0]);
            // Shifting by one day makes a Sunday fall in the Monday-truncated week that ends on the
            // next Saturday; that Monday plus 5 days is Saturday, which closes the Sunday-started
            // week used by firstday.
            case "WD" -> String.format("date_trunc('week',  (%1$s) + INTERVAL '1 days') + INTERVAL '5 days'", args[0]);
            default -> null;
        };
    }
}
