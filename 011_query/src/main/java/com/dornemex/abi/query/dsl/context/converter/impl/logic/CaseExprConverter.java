/*
 * Builds the case function as a searched CASE from alternating condition and value arguments. An
 * odd count makes the last argument the ELSE value.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.logic;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;

/**
 * case函数
 */
public class CaseExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "case";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Example: 5 arguments give pairs (0,1) and (2,3) with args[4] as ELSE. 4 arguments give
        // pairs (0,1) and (2,3) with no default.
        boolean hasDefaultValue = args.length % 2 == 1;
        int conditionLength = hasDefaultValue ? args.length - 1 : args.length;
        // With no default, otherwise receives null.
        Expression<Comparable<?>> resultExp = hasDefaultValue ? (Expression<Comparable<?>>) args[args.length - 1] : null;
        CaseBuilder.Cases<Comparable<?>, SimpleExpression<Comparable<?>>> cases = Expressions.
                cases().when((Predicate) args[0]).then((SimpleExpression<Comparable<?>>) args[1]);
        for (int i = 2; i < conditionLength; i += 2) {
            cases = cases.when((Predicate) args[i]).then((SimpleExpression<Comparable<?>>) args[i + 1]);
        }
        return cases.otherwise(resultExp);
    }
}
