/*
 * Builds the formula function right as a Querydsl RIGHT string operation over the text cast to a
 * string and a length cast to a number.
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
 * 取文本右边字符串.返回右侧指定长度的字符串
 */
public class RightExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "right";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		StringExpression field = ExprVisitorUtil.castToString(args[0], dataType[0], converter);
		NumberExpression<?> len = ExprVisitorUtil.castToNumber(args[1], dataType[1]);
		// RIGHT takes the text and then the length, so right("abcdef", 2) gives "ef". Unlike left,
		// no CASE branch for negative lengths is built here.
		return Expressions.stringOperation(Ops.StringOps.RIGHT, field,len);
	}

}
