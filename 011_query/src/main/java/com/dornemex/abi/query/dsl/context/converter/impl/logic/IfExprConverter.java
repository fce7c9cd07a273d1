/*
 * Builds the if function as a CASE WHEN with exactly three arguments: condition, value when true,
 * and value otherwise.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.logic;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;

/**
 * if函数
 */
public class IfExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "if";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Arguments past the third are ignored, and fewer than three fail on the array index.
        return Expressions.cases().when((Predicate) args[0]).then((SimpleExpression<Comparable<?>>) args[1]).otherwise((Expression<Comparable<?>>) args[2]);
    }
}
