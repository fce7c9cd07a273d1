package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.date;

import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

/**
 * 根据小时、分钟、秒得到一个DEC
 *
 */
@SqlFunctionBinding(name = "time", dialects = "*")
public class TimeDialectFunction extends AbstractStringDialectFunction {
    @Override
    public String toSql(String... args) {
        // Literal parts wrap with %, so 25 hours becomes 1; negative input keeps its sign.
        // Column references and expressions are passed through as SQL.
        String h = part(args[0], 24);
        String m = part(args[1], 60);
        String s = part(args[2], 60);
        // 13,30,0 gives 48600 / 86400.0 = 0.5625 of a day; the .0 makes the division decimal.
        return String.format("((%s * 3600) + (%s * 60) + %s) / 86400.0", h, m, s);
    }

    private static String part(String arg, int mod) {
        int a = QueryEngineUtils.str2int(arg, 0);
        if (a != QueryEngineUtils.str2int(arg, 1)) {
            return "(" + arg + ")";
        }
        return String.valueOf(a % mod);
    }
}
