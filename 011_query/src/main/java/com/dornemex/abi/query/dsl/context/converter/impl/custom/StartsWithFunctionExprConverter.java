/*
 * Builds the startswith predicate: the first argument is cast to text with
 * ExprVisitorUtil.castToString and tested with Querydsl's STARTS_WITH against the second argument.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.custom;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.StringExpression;

public class StartsWithFunctionExprConverter extends AbstractExprConverter{
    @Override
    public String getFunctionName(){
        return "startswith";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] expressions, int[] dataTypes) {
        StringExpression left = ExprVisitorUtil.castToString(expressions[0],dataTypes[0],converter);
        // Only the left side is cast; the second argument is passed as converted, with no cast to
        // string.
        return Expressions.booleanOperation(Ops.STARTS_WITH,left,expressions[1]);
    }
}
