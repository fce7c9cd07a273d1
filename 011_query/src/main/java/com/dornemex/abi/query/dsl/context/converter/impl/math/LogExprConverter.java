/*
 * Maps the log function to a Querydsl LOG operation on a value and a base, typed as BigDecimal.
 * The base defaults to 10 when only one argument is given.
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
 * 计算数字的对数。
 */
public class LogExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "log";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
        // Each argument is cast to a number with its own type code from the parallel dataType
        // array.
        NumberExpression<?> field = ExprVisitorUtil.castToNumber(args[0], dataType[0]);
        // 对数的底数，默认为10
        NumberExpression<?> base = args.length == 1 ? Expressions.asNumber(10) :
                ExprVisitorUtil.castToNumber(args[1], dataType[1]);
        // Operands are passed as value then base, and the SQL rendering of that order is left to
        // the Querydsl templates in use.
        return Expressions.numberOperation(BigDecimal.class, Ops.MathOps.LOG, field, base);
    }
}
