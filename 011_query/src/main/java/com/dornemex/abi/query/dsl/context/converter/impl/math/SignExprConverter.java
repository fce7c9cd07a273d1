/*
 * Translates the formula function sign into Querydsl's sign expression on the first argument,
 * after converting it to a number by its data type code; the result is typed Integer.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 对number取符号。检查数字是大于零、小于零，还是等于零。
 * <p>如果数字大于零，函数将返回 +1；
 * <br>如果数字小于零，函数将返回 –1；
 * <br>如果数字等于零，函数将返回 0。
 */
public class SignExprConverter extends AbstractExprConverter {
	@Override
	public String getFunctionName() {
		return "sign";
	}
	
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// Only args[0] is used; any further arguments are ignored here.
		return MathExpressions.sign(ExprVisitorUtil.castToNumber(args[0],dataType[0]));
	}

}
