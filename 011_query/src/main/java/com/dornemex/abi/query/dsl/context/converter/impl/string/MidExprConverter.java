/*
 * Translates the formula function mid into a Querydsl two-argument substring over the cast text.
 * The 1-based start from the formula is shifted to a 0-based begin index, and the end index is
 * that begin plus the requested count.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;

/**
 * mid返回文本字符串中从指定位置开始的指定长度的字符。
 * <p>起始位置从1开始计数，转换为从0开始的下标后截取。
 */
public class MidExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "mid";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		StringExpression field = ExprVisitorUtil.castToString(args[0], dataType[0], converter);
		// Subtracting 1 turns the 1-based start into the 0-based index that SUBSTR_2ARGS expects.
		NumberExpression<?> start = ExprVisitorUtil.castToNumber(args[1], dataType[1]).subtract(Integer.valueOf(1));
		NumberExpression<?> num = ExprVisitorUtil.castToNumber(args[2], dataType[2]);
		// The second bound is an exclusive end, so mid("abcdef", 2, 3) gives begin 1 and end 4 and
		// returns "bcd".
		return Expressions.stringOperation(Ops.SUBSTR_2ARGS, field,start,
				start.add(num));
	}

}
