/*
 * Builds the square root for the formula function sqrt by converting the first argument to a
 * number by its data type code and calling Querydsl's sqrt on it.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;

/**
 * 返回一个数的正平方根。
 * <p>说明：number应为非负数。
 */
public class SqrtExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "sqrt";
	}
	
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		NumberExpression<?> number = ExprVisitorUtil.castToNumber(args[0],dataType[0]);
		// Querydsl's sqrt yields a Double-typed expression whatever the numeric type of the input.
		return number.sqrt();
	}

}
