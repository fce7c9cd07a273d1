/*
 * Maps the minimum function to CustomExpressions.least over all arguments.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;

/**
 * 返回参数列表的最小值
 */
public class MinimumExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "minimum";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Arguments are passed unchanged, with no numeric cast.
        return CustomExpressions.least(args);
    }
}
