/*
 * Implements the formula function upper by casting the first argument to a string through its data
 * type code and applying Querydsl's upper, so "aB1" yields "AB1".
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

/**
 * 将字符串中的字母转换为全部大写字母。
 * <p>参数先转换为字符串。
 */
public class UpperExprConverter extends AbstractExprConverter {
	
	@Override
	public String getFunctionName() {
		return "upper";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// converter is the field inherited from the base class, and only args[0] is read.
		return ExprVisitorUtil.castToString(args[0], dataType[0], converter).upper();
	}

}
