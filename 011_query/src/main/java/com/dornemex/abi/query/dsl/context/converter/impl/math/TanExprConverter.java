/*
 * Maps the formula function tan onto Querydsl's tangent expression, converting the first argument
 * to a number by its data type code before wrapping it.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * tan求正切值
 */
public class TanExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {

		return "tan";
	}
	
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {

		// The argument is taken as radians, so tan(radians(45)) gives 1.
		return  MathExpressions.tan(ExprVisitorUtil.castToNumber(args[0],dataType[0]));
	}

}
