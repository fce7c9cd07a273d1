/*
 * Defines how a function expression becomes SQL text for one dialect. The default method renders
 * each argument through the formatter and then passes the resulting strings to the varargs toSql
 * that each implementation supplies.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.registry;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.format.ExpressionFormatter;

public interface DialectFunction {

    /**
     * Convert the function to SQL.
     *
     * @param expr Function expression
     * @param formatter Expression formatter
     */
    default String toSql(AbstractFunctionExpr expr, ExpressionFormatter<String> formatter) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        // A null or empty list of sub-expressions calls toSql with an empty args array.
        if (subExprs == null || subExprs.length == 0) {
            return toSql();
        }
        int length = subExprs.length;
        String[] args = new String[length];
        for(int i = 0; i < length; i++) {
            // Arguments keep their source order, so implementations can index them by position.
            args[i] = formatter.format(subExprs[i]);
        }
        return toSql(args);
    }

    String toSql(String... args);
}
