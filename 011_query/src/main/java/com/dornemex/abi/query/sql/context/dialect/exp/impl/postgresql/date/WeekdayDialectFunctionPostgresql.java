/*
 * Renders weekday in one of three numbering schemes, chosen by an integer in the second argument.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.SqlUtils;

@SqlFunctionBinding(name = "weekday", dialects = "postgresql")
public class WeekdayDialectFunctionPostgresql extends AbstractStringDialectFunction {
    @Override
    public String toSql(String... args) {
        int type = 1;


        // The type is read only when there are exactly two arguments, and unparseable text falls
        // back to 1.
        if (args.length == 2) {
            try {
                type = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                type = 1;
            }
        }

        // With 1, PostgreSQL's dow (Sunday 0) plus 1 gives Sunday 1 to Saturday 7. With 2, isodow
        // gives Monday 1 to Sunday 7. Any other value gives Monday 0 to Sunday 6.
        return switch (type) {
            case 1 -> SqlUtils.extract("dow", args[0]) + " + 1";
            case 2 -> SqlUtils.extract("isodow", args[0]);
            default -> SqlUtils.extract("isodow", args[0]) + " - 1";
        };
    }
}
