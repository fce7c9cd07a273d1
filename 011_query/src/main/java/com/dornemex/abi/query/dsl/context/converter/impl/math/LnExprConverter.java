/*
 * Maps the ln function to Querydsl's natural logarithm of the first argument, cast to a number.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 计算numeric的自然对数。
 */
public class LnExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "ln";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // The cast uses dataType[0], the type code paired with args[0].
        return MathExpressions.ln(ExprVisitorUtil.castToNumber(args[0], dataType[0]));
    }
}
