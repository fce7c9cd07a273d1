/*
 * Produces a Querydsl sine expression for the formula function sin, converting its first argument
 * to a number by its data type code; the argument is read as radians.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 求角度的正弦值。
 * <p>角度以弧度为单位，参数转换为数值处理。
 */
public class SinExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "sin";
	}
	
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// No degree conversion happens here, so sin(radians(90)) yields 1.
		return MathExpressions.sin(ExprVisitorUtil.castToNumber(args[0],dataType[0]));
		
	}

}
