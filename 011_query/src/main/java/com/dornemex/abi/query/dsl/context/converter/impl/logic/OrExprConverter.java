/*
 * Builds the or function as one Querydsl boolean expression that joins every argument with OR.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.logic;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;

/**
 * or函数
 */
public class OrExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "or";
    }

    @Override
    protected BooleanExpression buildExpression(Expression<?>[] args, int[] dataTypes) {
        BooleanExpression result = null;
        for (Expression<?> booleanExpression : args) {
            // Folds left to right, so a, b, c becomes (a or b) or c. An empty argument array
            // returns null.
            result = result == null ? (BooleanExpression) booleanExpression : result.or((BooleanExpression) booleanExpression);
        }
        return result;
    }
}
