/*
 * Turns a parsed function expression into SQL text by formatting each sub-expression with the
 * given formatter and passing the resulting strings to the string-based toSql.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.format.ExpressionFormatter;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunction;

public abstract class AbstractStringDialectFunction implements DialectFunction {

    @Override
    public String toSql(AbstractFunctionExpr expr, ExpressionFormatter<String> formatter) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        // A null or empty sub-expression array is rendered through toSql with no arguments, an
        // empty varargs call.
        if (subExprs == null || subExprs.length == 0) {
            return toSql();
        }

        int length = subExprs.length;
        String[] args = new String[length];
        for (int i = 0; i < length; i++) {
            // Each argument is formatted with its parent expression passed along, and results keep
            // argument order.
            args[i] = formatter.format(subExprs[i], expr);
        }

        return toSql(args);
    }
}
