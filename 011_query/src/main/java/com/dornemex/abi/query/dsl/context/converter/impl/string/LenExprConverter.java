/*
 * Computes the formula function len by casting the first argument to a string by its data type
 * code and wrapping it in the project's custom charLength expression.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.StringExpression;

/**
 * 计算字符串的长度。
 * <p>参数先转换为字符串。
 * <p>函数的返回值为字符串的字符个数，包括数字，标点符号，空格等。
 */
public class LenExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "len";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// Casting first means a non-text argument is measured after conversion to text.
		StringExpression stringExpression = ExprVisitorUtil.castToString(args[0],dataType[0],converter);
		// The count comes entirely from CustomExpressions.charLength; nothing else is added here.
		return CustomExpressions.charLength(stringExpression);
	}

}
