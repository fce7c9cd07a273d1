/*
 * Implements zn by casting the first argument to a number and wrapping it in COALESCE with the
 * constant 0, so a NULL value becomes 0 and non-null numbers pass through.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.conversion;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;

public class ZnExprConverter extends AbstractExprConverter {

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args,
            int[] dataTypes) {
        return ExprVisitorUtil.castToNumber(
                args[0], dataTypes[0]).coalesce(Expressions.constant(0));
    }

    @Override
    public String getFunctionName() {
        return "zn";
    }

}
