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
        // Parts wrap with %, so 25 hours becomes 1; negative input keeps its sign.
        int h = QueryEngineUtils.str2int(args[0], 0) % 24;
        int m = QueryEngineUtils.str2int(args[1], 0) % 60;
        int s = QueryEngineUtils.str2int(args[2], 0) % 60;
        // 13,30,0 gives 48600 / 86400.0 = 0.5625 of a day; the .0 makes the division decimal.
        return String.format("((%s * 3600) + (%s * 60) + %s) / 86400.0", h, m, s);
    }
}
