/*
 * Maps todate to a standard CAST for all dialects, so an argument col becomes CAST(col AS DATE);
 * only the first argument is read.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.conversion;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * 字符串转为日期函数
 *
 */
@SqlFunctionBinding(name = "todate", dialects = "*")
public class TodateDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return String.format("CAST(%s AS DATE)", args[0]);
    }
}
