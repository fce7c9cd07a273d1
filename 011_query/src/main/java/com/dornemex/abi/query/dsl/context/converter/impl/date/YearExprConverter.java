/*
 * Maps the year function to a Querydsl YEAR operation on its first argument, typed as Integer.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;

/**
 * 返回日期的“年”部分的四位数。
 */
public class YearExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "year";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Only args[0] is used, and it is passed as given with no numeric or date cast.
        return Expressions.numberOperation(Integer.class, Ops.DateTimeOps.YEAR, args[0]);
    }

}
