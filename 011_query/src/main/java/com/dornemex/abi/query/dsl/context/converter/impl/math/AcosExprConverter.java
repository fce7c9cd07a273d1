/*
 * Maps the acos function to Querydsl's arc cosine of the first argument, cast to a number.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 计算numeric的反余弦值。
 */
public class AcosExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "acos";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // dataType[0] is the type code paired with args[0] and drives the numeric cast.
        return MathExpressions.acos(ExprVisitorUtil.castToNumber(args[0], dataType[0]));
    }
}
