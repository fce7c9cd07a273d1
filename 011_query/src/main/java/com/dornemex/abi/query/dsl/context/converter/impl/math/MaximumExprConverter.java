/*
 * Maps the maximum function to CustomExpressions.greatest over all arguments.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;

/**
 * 返回参数列表的最大值
 */
public class MaximumExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "maximum";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Arguments are passed unchanged, with no numeric cast.
        return CustomExpressions.greatest(args);
    }
}
