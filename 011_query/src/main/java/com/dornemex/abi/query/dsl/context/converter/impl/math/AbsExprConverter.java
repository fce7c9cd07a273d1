/*
 * Maps the abs function to the absolute value of its first argument after a numeric cast.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

/**
 * 返回数字的绝对值
 */
public class AbsExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "abs";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // The argument is cast to a number using its own data type code, dataType[0].
        return ExprVisitorUtil.castToNumber(args[0], dataType[0]).abs();
    }
}
