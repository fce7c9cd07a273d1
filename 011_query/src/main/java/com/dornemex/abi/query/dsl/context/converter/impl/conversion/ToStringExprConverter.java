/*
 * Implements tostring by casting the first argument to a string expression through
 * ExprVisitorUtil.castToString, passing its type code and the inherited converter.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.conversion;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

public class ToStringExprConverter extends AbstractExprConverter {

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataTypes) {
        return ExprVisitorUtil.castToString(args[0], dataTypes[0], converter);
    }

    @Override
    public String getFunctionName() {
        return "tostring";
    }

}
