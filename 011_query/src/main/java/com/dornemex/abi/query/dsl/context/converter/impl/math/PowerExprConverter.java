/*
 * Maps the formula function power onto a Querydsl POWER operation. Both arguments are converted to
 * numeric expressions by their data type codes and combined into one BigDecimal-typed expression.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;

import java.math.BigDecimal;

/** 
 * 取次幂，将一个数提高到指定的次幂。
 * <p>参：将 number 提高为 power 幂。
 * <p>两个参数均转换为数值处理。
 */
public class PowerExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "power";
    }
    
    /**
     * 两个参数均转换为数值处理，结果为BigDecimal类型。
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // The result type is fixed to BigDecimal whatever the input types, so power(2, 3) on two
        // integer columns still yields a decimal-typed expression.
        return Expressions.numberOperation(BigDecimal.class, Ops.MathOps.POWER,
                ExprVisitorUtil.castToNumber(args[0], dataType[0]),
                ExprVisitorUtil.castToNumber(args[1], dataType[1]));
    }

}
