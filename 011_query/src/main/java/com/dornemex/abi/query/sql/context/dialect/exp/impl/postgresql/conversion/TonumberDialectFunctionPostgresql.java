/*
 * Converts a TONUMBER call for PostgreSQL, picking the SQL by the return-data-type code of the
 * first argument; only the expression form of toSql does the conversion.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.conversion;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.format.ExpressionFormatter;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

/**
 * POSTGRESQL数据库TONUMBER方法方言支持。
 */
@SqlFunctionBinding(name = "tonumber", dialects = { "postgresql" })
public class TonumberDialectFunctionPostgresql implements DialectFunction {

    @Override
    public String toSql(AbstractFunctionExpr funcExpr, ExpressionFormatter<String> formatter)
            throws ExecuteException {
        IExpr[] params = funcExpr.getSubExprs();
        int dataType = params[0].getReturnDataType();
        String column = formatter.format(params[0]);
        // Code 1 strips every character except digits and '.', keeping a leading minus before a
        // digit, so '-12,345.6x' becomes '-12345.6', and an empty result becomes '0' before the
        // numeric cast. Codes 3, 4 and 5 divide the seconds since the fixed timestamp by 86400 and
        // add 1, so the anchor itself counts as 1.
        if (dataType == 1) {
            // 去除非数字字符（保留开头的负号）后转为数值
            return String.format("COALESCE(NULLIF(regexp_replace(%1$s, '(?!^-[0-9])[^0-9.]', '', 'g'), ''), '0')::numeric", column);
        } else if (dataType == 4 ||
                dataType == 3 ||
                dataType == 5) {
            // 日期类型转为自 1900-01-01 起的天数
            return String.format("EXTRACT(EPOCH FROM (%1$s - '1900-01-01'::timestamp)) / 86400 + 1", column);
        } else if (dataType == 2 ||
                dataType == 6) {
            // Codes 2 and 6 pass the formatted column through unchanged.
            return formatter.format(params[0]);
        }
        // Any other code gives the literal 0, whatever the column holds.
        return "0";
    }

    @Override
    public String toSql(String... strings) {
        // The string-only form returns an empty string, since the conversion needs the argument's
        // data type, which only the expression form can read.
        return "";
    }
}
