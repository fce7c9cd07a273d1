/*
 * Translates the formula function find into a Querydsl locate expression that gives the position
 * of one text inside another. It visits the first two sub-expressions with the converter's field
 * visitor, casts both to strings by their return data types, and fixes the start position as a
 * constant. It implements DslExprConverter directly and reads the raw sub-expressions instead of
 * prepared arguments.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;

import java.math.BigDecimal;

/**
 * find返回从起始索引 start_num（默认为 1）开始计数，
 * 在 within_text 范围内找到的 find_text 第一次出现的字符索引。区分大小写。
 * <p>注释：不使用通配符。
 * <p>start_num 在转换时直接求值，作为常量参与表达式。
 */
public class FindExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "find";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter converter) throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor visitor = converter.getDslFieldExprVisitor();
		// Sub-expression 0 is the text to find and 1 is the text to search in; the two swap roles
		// when locate is built below.
		Expression<?> searchStr = subExprs[0].accept(visitor, converter);
		Expression<?> str = subExprs[1].accept(visitor, converter);
		// The start argument is executed with a null context, so it must be a constant that
		// evaluates to a BigDecimal; without a third argument the start is 1.
		BigDecimal start = subExprs.length > 2 ? (BigDecimal) subExprs[2]
				.execute(null) : new BigDecimal(1);
		// intValue drops any fraction, so a start of 2.9 becomes 2.
		int startInt = start.intValue();

		// locate is called on the searched text with the sought text, so find("b", "abc") searches
		// "abc" for "b" and yields position 2.
		return ExprVisitorUtil.castToString(str,
				subExprs[1].getReturnDataType(), converter).locate(
						ExprVisitorUtil.castToString(searchStr,
								subExprs[0].getReturnDataType(), converter),
						Expressions.asNumber(startInt));
	}

}
