/*
 * Maps the atan2 function to an SQL atan2 template typed as BigDecimal.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;

import java.math.BigDecimal;

/**
 * 计算反正切
 */
public class Atan2ExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "atan2";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // The template's first slot receives args[1] and its second slot receives args[0]. No
        // numeric cast is applied to either argument.
        return Expressions.numberTemplate(BigDecimal.class, "atan2({0}, {1})", args[1], args[0]);
    }
}
