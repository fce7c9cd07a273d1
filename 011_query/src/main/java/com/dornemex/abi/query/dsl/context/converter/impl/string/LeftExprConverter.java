/*
 * Builds the formula function left as a CASE expression. When the requested length is zero or
 * more, it takes that many characters from the left of the text; otherwise the result is a SQL
 * null of type String.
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
 * 取文本左边字符串
 * 判断0 <= len，否则返回空。
 */
public class LeftExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "left";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// The text is cast using the converter field inherited from the base class, with the
		// argument's data type code.
		StringExpression field = ExprVisitorUtil.castToString(args[0], dataType[0], converter);
		NumberExpression<?> len = ExprVisitorUtil.castToNumber(args[1], dataType[1]);
		// With text "abcd", a length of 2 takes the when branch and gives "ab". A length of -1
		// takes the otherwise branch and gives null.
		return Expressions.cases()
				.when(len.goe(0)).then(Expressions.stringOperation(Ops.StringOps.LEFT, field,len))
				.otherwise(Expressions.nullExpression(String.class));	
	}

}
