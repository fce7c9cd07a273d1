/*
 * Turns the formula function radians into Querydsl's radians expression after converting its
 * single argument to a number according to its data type code.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.MathExpressions;

/**
 * 将角度转换为弧度。
 * <p>radians将角度转换为以弧度表示的相应角度(PI 弧度等于180°)例如, 
 * RADIANS(270) 返回值为270度弧度的值 (4.71238898038469)。
 */
public class RadiansExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "radians";
	}
	
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// Only args[0] is read; with the rule that PI equals 180 degrees, radians(180) gives about
		// 3.14159.
		return MathExpressions.radians(ExprVisitorUtil.castToNumber(args[0],dataType[0]));
	}

}
