/*
 * Builds the formula function round as a Querydsl ROUND2 operation over a numeric value and a
 * number of decimal places, both converted to numbers from their data type codes.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;

/**
 * round对某数值按指定的小数位数进行四舍五入。
 * <br>结果类型与第一个参数的数值类型相同。
 */
public class RoundExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "round";
	}
	
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// The first argument is converted once and kept, because its Java type is reused as the
		// result type.
		NumberExpression<?> num = ExprVisitorUtil.castToNumber(args[0], dataType[0]);
		// ROUND2 takes the value first and the digit count second; a Double column rounded to 2
		// places stays a Double-typed expression.
		return Expressions.numberOperation(num.getType(), Ops.MathOps.ROUND2,num,ExprVisitorUtil.castToNumber(args[1],dataType[1]));
	}

}
