/*
 * Translates the formula function substitute into one of two custom expressions. With a fourth
 * argument it builds CustomExpressions.substitute for a single occurrence; otherwise it builds
 * CustomExpressions.replace for every occurrence. The three text arguments are cast to strings and
 * the occurrence number to a number, each by its data type code.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;

/**
 * 替换字符。
 * <p>函数substitute使用新字符串替换文本中出现的旧字符串。
 * <p>参：第一个字符串是文本，第二个是需要替换的字符串，第三个是新字符串。不可使用通配符，区分大小写。
 * <br>若给出第四个参数，只替换该参数指定的那一次出现，否则替换全部出现。
 */
public class SubstituteExprConverter extends AbstractExprConverter {

	@Override
	public String getFunctionName() {
		return "substitute";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Expression<?> buildExpression(Expression<?>[] args, int[] dataType) {
		// The argument count picks the branch: with three arguments every match is replaced, and a
		// fourth argument is passed on as the occurrence number.
		if (args.length > 3)
			return CustomExpressions.substitute(ExprVisitorUtil.castToString(args[0], dataType[0], converter),
					ExprVisitorUtil.castToString(args[1], dataType[1], converter),
					ExprVisitorUtil.castToString(args[2], dataType[2], converter),
					ExprVisitorUtil.castToNumber(args[3], dataType[3]));
		
		// This three-argument form never reads args[3], so substitute("a-b-c", "-", "+") carries
		// no occurrence number.
		return CustomExpressions.replace(ExprVisitorUtil.castToString(args[0], dataType[0], converter),
				ExprVisitorUtil.castToString(args[1], dataType[1], converter),
				ExprVisitorUtil.castToString(args[2], dataType[2], converter));
	}

}
