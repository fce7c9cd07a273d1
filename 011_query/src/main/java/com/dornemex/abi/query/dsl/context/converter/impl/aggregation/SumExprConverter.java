/*
 * Converts the sum function into a Querydsl sum over its first argument. The argument is visited
 * into a Querydsl expression and coerced to a number using its declared return data type, because
 * sum is only offered on numeric expressions; arguments after the first are ignored.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.aggregation;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;

public class SumExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "sum";
	}

	@Override
	public NumberExpression<?> convert(AbstractFunctionExpr expr,
		ExprConverter converter)
		throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor exprVisitor = converter.getDslFieldExprVisitor();

		// An empty argument list fails here with ArrayIndexOutOfBoundsException.
		Expression<?> e = subExprs[0].accept(exprVisitor, converter);
		return ExprVisitorUtil.castToNumber(e, subExprs[0].getReturnDataType())
			.sum();
	}

}
