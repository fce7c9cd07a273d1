/*
 * Emits a PostgreSQL median aggregate over params[0] alone; any further parameters are ignored.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.aggregate;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * POSTGRESQL数据库MEDIAN方法方言支持。
 */
@SqlFunctionBinding(name = "MEDIAN", dialects = { "postgresql" })
public class MedianDialectFunctionPostgresql implements DialectFunction {

    /**
     * 转换为sql中间值。
     * 
     * @param params 参数
     * @return sql语句
     */
    @Override
    public String toSql(final String... params) {
        // PERCENTILE_CONT interpolates, so for the values 1, 2, 3, 4 the result is 2.5 rather than
        // one of the inputs.
        return String.format("PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY %s)", params[0]);
    }

}
