/*
 * Renders now as the literal SQL call now() for every dialect; any arguments passed are ignored.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * 获取当前日期和时间
 *
 */
@SqlFunctionBinding(name = "now", dialects = "*")
public class NowDialectFunction implements DialectFunction {
    @Override
    public String toSql(String... args) {
        return "now()";
    }
}
