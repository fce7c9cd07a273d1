package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;

/**
 * 从某字符串中匹配另一个字符串出现的位置并返回第一个匹配的字符串的位置。
 * <br>忽略大小写。
 * <br>若给出第三个参数，从该位置开始匹配，返回在整个字符串中的位置。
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
			// The position is cast to Integer for locate, which searches from it and gives the
			// position in the whole text, or 0 when nothing matches.
			NumberExpression<Integer> pos = ExprVisitorUtil.castToNumber(args[2], dataType[2]).castToNum(Integer.class);
			return searchExp.lower().locate(subExp.lower(), pos);
		}
		// Lowering both sides makes the match case-insensitive. indexOf is 0-based, so adding 1
		// gives a 1-based position.
		return searchExp.lower().indexOf(subExp.lower()).add(1);

	}

}
