/*
 * Converts the median function by visiting the first argument, coercing it to a number according
 * to its declared return data type, and passing it to CustomExpressions.median, which yields the
 * NumberOperation placed in the query.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.aggregation;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberOperation;

public class MedianExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "median";
	}

	@Override
	public NumberOperation<?> convert(AbstractFunctionExpr expr,
		ExprConverter converter) throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor exprVisitor = converter.getDslFieldExprVisitor();

		// Only the first argument is used; an empty argument list throws
		// ArrayIndexOutOfBoundsException.
		Expression<?> e = subExprs[0].accept(exprVisitor, converter);
		return CustomExpressions.median(
			ExprVisitorUtil.castToNumber(e, subExprs[0].getReturnDataType()));
	}

}
