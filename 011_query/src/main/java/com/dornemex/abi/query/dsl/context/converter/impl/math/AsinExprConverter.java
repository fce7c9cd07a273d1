/*
 * Maps the asin function to Querydsl's arc sine of the first argument, cast to a number.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 计算反正弦。
 */
public class AsinExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "asin";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // The cast uses dataType[0], the type code paired with args[0].
        return MathExpressions.asin(ExprVisitorUtil.castToNumber(args[0], dataType[0]));
    }
}
