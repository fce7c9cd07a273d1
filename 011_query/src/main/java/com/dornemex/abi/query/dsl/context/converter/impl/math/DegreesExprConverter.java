/*
 * Maps the degrees function, which converts radians to degrees, onto the first argument after a
 * numeric cast.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 将弧度转换为度。
 */
public class DegreesExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "degrees";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // The cast uses dataType[0], the type code paired with args[0].
        return MathExpressions.degrees(ExprVisitorUtil.castToNumber(args[0], dataType[0]));
    }
}
