package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;

/**
 * 从某字符串中匹配另一个字符串出现的位置并返回第一个匹配的字符串的位置。
 * <br>忽略大小写。
 * <br>若给出第三个参数，先从该位置截取被搜索的字符串再进行匹配。
 */
public class SearchExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "search";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args,
			int[] dataType) {
		StringExpression subExp = ExprVisitorUtil.castToString(args[0], dataType[0], converter);
		StringExpression searchExp = ExprVisitorUtil.castToString(args[1], dataType[1], converter);

		if (args.length > 2) {
			// The position is cast to Integer for substring, and the searched text is cut before
			// any matching happens.
			NumberExpression<Integer> pos = ExprVisitorUtil.castToNumber(args[2], dataType[2]).castToNum(Integer.class);
			searchExp = searchExp.substring(pos);
		}
		// Lowering both sides makes the match case-insensitive. indexOf is 0-based, so adding 1
		// gives a 1-based position.
		return searchExp.lower().indexOf(subExp.lower()).add(1);

	}

}
