/*
 * Maps the pi function to an expression the database evaluates. It takes no arguments.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 返回 π
 */
public class PiExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "pi";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // asin(1) is π/2, so multiplying by 2 yields π.
        return MathExpressions.asin(Expressions.ONE).multiply(2);
    }
}
