package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

/**
 * First day of the year, month or week containing args[0].
 */
@SqlFunctionBinding(name = "firstday", dialects = "postgresql")
public class FirstdayDialectFunctionPostgresql extends AbstractStringDialectFunction {
    /**
     * With one argument the type is "YD". An unknown type throws rather than returning null.
     */
    @Override
    public String toSql(String... args) {
        // 获取类型，默认为 "YD"
        String type = "YD";
        if (args.length > 1) {
            type = args[1];
        }

        return switch (type) {
            case "YD" -> String.format("DATE_TRUNC('year', %1$s)", args[0]);
            case "MD" -> String.format("DATE_TRUNC('month', %1$s)", args[0]);
            // date_trunc('week') lands on Monday, so adding a day before it and subtracting a day
            // after it gives the Sunday that starts the week.
            case "WD" -> String.format("date_trunc('week',  %1$s + interval '1 day') - interval '1 day'", args[0]);
            default -> throw new IllegalArgumentException("Unsupported type: " + type);
        };
    }

}
