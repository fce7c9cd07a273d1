/*
 * Renders the formula function rept as the SQL template repeat({0}, {1}). Slot 0 is filled with
 * the text cast to a string and slot 1 with the count cast to a number, each by its data type
 * code.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

/**
 * 重复文本。
 * <p>函数rept将文本重复指定的次数。
 * <br>参：文本先转换为字符串，次数转换为数值。
 */
public class ReptExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "rept";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// The template is emitted as written, so rept("ab", 3) becomes repeat('ab', 3) and the
		// database's repeat function gives "ababab".
		return ExprVisitorUtil.createExpression("repeat({0}, {1})", 1,
				ExprVisitorUtil.castToString(args[0], dataType[0], converter),
				ExprVisitorUtil.castToNumber(args[1], dataType[1]));
	}

}
