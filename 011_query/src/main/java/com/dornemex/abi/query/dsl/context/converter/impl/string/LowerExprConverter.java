/*
 * Implements the formula function lower by casting the first argument to a string through its data
 * type code and applying Querydsl's lower, so lower("AbC1") yields "abc1".
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

/**
 * 将字符串转换为小写。
 * <p>函数lower将字符串中所有字母全部转变为小写，数字、标点符号等字符保持不变。
 */
public class LowerExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "lower";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// Only args[0] is read; converter is the field from the base class.
		return ExprVisitorUtil.castToString(args[0],dataType[0],converter).lower();
	}

}
