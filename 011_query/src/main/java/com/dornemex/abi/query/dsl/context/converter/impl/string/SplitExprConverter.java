/*
 * Renders the formula function split as the SQL template split_part({0},{1},{2}) over the text,
 * the delimiter and the position. The text and delimiter are cast to strings and the position to a
 * number by their data type codes.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;

/**
 * 按分隔符分割字符串并返回位于指定位置的子字符串
 * <p>参：返回对应第几个分隔符之间的字符
 */
public class SplitExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "split";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args,
			int[] dataType) {
		StringExpression str = ExprVisitorUtil.castToString(args[0], dataType[0], converter);
		StringExpression delimiter = ExprVisitorUtil.castToString(args[1], dataType[1], converter);
		NumberExpression<?> index = ExprVisitorUtil.castToNumber(args[2], dataType[2]);
		// Positions count from 1, so split("a,b,c", ",", 2) becomes split_part('a,b,c', ',', 2)
		// and gives "b".
		return ExprVisitorUtil.createExpression("split_part({0},{1},{2})", 1,
				str, delimiter, index);

	}

}
