/*
 * Builds the and function as one Querydsl boolean expression that joins every argument with AND.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.logic;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;

/**
 * and函数
 */
public class AndExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "and";
    }

    @Override
    protected BooleanExpression buildExpression(Expression<?>[] args, int[] dataTypes) {
        BooleanExpression result = null;
        for (Expression<?> booleanExpression : args) {
            // Folds left to right, so a, b, c becomes (a and b) and c. An empty argument array
            // returns null, and a non-boolean argument fails the cast.
            result = result == null ? (BooleanExpression) booleanExpression : result.and((BooleanExpression) booleanExpression);
        }
        return result;
    }
}
