/*
 * Rewrites a DIM call for PostgreSQL into an EXTRACT expression over the value in params[0],
 * chosen by the level code in params[1]; combined levels pack year, quarter, month and day into a
 * single integer.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

/**
 * POSTGRESQL数据库DIM方法方言支持。
 */
@SqlFunctionBinding(name = "dim", dialects = { "postgresql" })
public class DimDialectFunctionPgSql extends AbstractStringDialectFunction {

    @Override
    public String toSql(String... params) {
        // With no level code, or a null one, the value passes through unchanged, just as it does
        // for an unrecognized code after the switch.
        if (params.length < 2 || params[1] == null) {
            return params[0];
        }
        switch (params[1]) {
            case "DATE_YEAR":
                return String.format("EXTRACT(YEAR FROM %s)", params[0]);
            case "DATE_QUARTER":
                return String.format("EXTRACT(QUARTER FROM %s)", params[0]);
            case "DATE_MONTH":
                return String.format("EXTRACT(MONTH FROM %s)", params[0]);
            case "DATE_DAY":
                return String.format("EXTRACT(DAY FROM %s)", params[0]);
            case "DATE_YQ":
                // Year times 10 plus quarter, so year 2010 and quarter 3 give 20103; DATE_YM and
                // DATE_YMD use 100 and 10000 so that month and day each fill two digits.
                return String.format("(EXTRACT(YEAR FROM %s) * 10 + EXTRACT(QUARTER FROM %s))", params[0], params[0]);
            case "DATE_YM":
                return String.format("(EXTRACT(YEAR FROM %s) * 100 + EXTRACT(MONTH FROM %s))", params[0], params[0]);
            case "DATE_YMD":
                return String.format(
                        "(EXTRACT(YEAR FROM %s) * 10000 + EXTRACT(MONTH FROM %s) * 100 + EXTRACT(DAY FROM %s))",
                        params[0], params[0], params[0]);
        }
        return params[0];
    }

}
