/*
 * Maps the mod function to a Querydsl MOD operation typed as BigDecimal. The dividend is the first
 * argument and the divisor is the second, each first cast to a number by the helper.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;

import java.math.BigDecimal;

/**
 * 返回除法的余数
 */
public class ModExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "mod";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Only the first two arguments are used.
        return Expressions.numberOperation(BigDecimal.class, Ops.MOD,
            getExpression(args, dataType, 0), getExpression(args, dataType, 1));
    }

    /**
     * Casts args[index] using the type code at the same index in dataType.
     */
    private NumberExpression<?> getExpression(Expression<?>[] args, int[] dataType, int index) {
        return ExprVisitorUtil.castToNumber(args[index], dataType[index]);
    }
}
