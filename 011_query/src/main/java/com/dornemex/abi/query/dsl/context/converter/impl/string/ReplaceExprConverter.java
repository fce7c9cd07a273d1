/*
 * Implements the formula function replace with the project's OVERLAY operation, which places new
 * text over a span of the source text. The source and new text are cast to strings and the start
 * and length to numbers, each by its own data type code, before the four are combined.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomOps;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;

/**
 * replace使用新的字符串替换文本字符串中指定位置和长度的字符。
 * 例如，REPLACE("abcde",2,3,"x")的返回值为“axe”。
 * <p>说明：若替换的字符长度超出源字符串的长度，替换在源字符串的结束位置结束。
 * 例如，REPLACE("1234",2,8,"s")的返回值为“1s”。
 */
public class ReplaceExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "replace";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		StringExpression field = ExprVisitorUtil.castToString(args[0],dataType[0],converter);
		NumberExpression<?> num = ExprVisitorUtil.castToNumber(args[1],dataType[1]);
		NumberExpression<?> number = ExprVisitorUtil.castToNumber(args[2],dataType[2]);
		StringExpression newStr = ExprVisitorUtil.castToString(args[3],dataType[3],converter);
		// The operands go to OVERLAY in the order source, start, length, new text. Changing this
		// order changes which argument fills each slot of the operation.
		return Expressions.stringOperation(CustomOps.OVERLAY, field,num,number,newStr);
	}

}
