/*
 * Renders tonumber for StarRocks by choosing SQL from the return data type code of the first
 * sub-expression. Code 1 is cleaned by a regex into a signed decimal, codes 3, 4 and 5 go through
 * a day-count formula, codes 2 and 6 pass through as formatted, and any other code yields the
 * literal 0. Only the expression-based toSql builds SQL.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.conversion;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.format.ExpressionFormatter;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

@SqlFunctionBinding(name = "tonumber", dialects = "starrocks")
public class TonumberDialectFunctionStarRocks implements DialectFunction {

    @Override
    public String toSql(AbstractFunctionExpr expr, ExpressionFormatter<String> formatter) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        int returnDataType = subExprs[0].getReturnDataType();
        String field = formatter.format(subExprs[0]);
        if (returnDataType == 1) {
            // Keeps only digits and dots and turns an empty result into '0', e.g. 'a1b2.5' becomes
            // 12.5; a leading minus before a digit keeps the sign, e.g. '-12.5' gives -12.5.
            return String.format("(CAST(COALESCE(NULLIF(regexp_replace(%1$s, '[^0-9.]', ''), ''), '0') AS DECIMAL) * IF(%1$s REGEXP '^-[0-9]', -1, 1))", field);
        }
        if (returnDataType == 4 || returnDataType == 3 || returnDataType == 5) {
            // Adds 2208988800 seconds to the Unix time, divides by 86400 and adds 1. E.g. a value
            // whose UNIX_TIMESTAMP is 0 gives 25567 + 1 = 25568, and noon of that day adds 0.5.
            return String.format("(UNIX_TIMESTAMP(%1$s) + 2208988800) / 86400 + 1", field);
        }
        if (returnDataType == 2 || returnDataType == 6) {
            // The argument is returned as formatted, with no conversion.
            return formatter.format(subExprs[0]);
        }
        return "0";
    }

    @Override
    public String toSql(String ... args) {
        // Returns empty SQL, since this class builds its output only from the expression overload
        // above.
        return "";
    }

}
