/*
 * Implements the formula function trim by casting the first argument to a string by its data type
 * code and applying Querydsl's trim, so "  ab " becomes "ab".
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

/**
 * 去除字符串首尾的空格。
 */
public class TrimExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "trim";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// Only args[0] is used; converter is the field inherited from the base class.
		return ExprVisitorUtil.castToString(args[0],dataType[0],converter).trim();
	}

}
