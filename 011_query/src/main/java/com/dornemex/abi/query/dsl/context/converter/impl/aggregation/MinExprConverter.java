/*
 * Converts the min function to a Querydsl min aggregate on the first argument. No numeric coercion
 * is applied, so strings and dates are compared by their own ordering.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.aggregation;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.ComparableExpressionBase;

public class MinExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "min";
	}

	@Override
	public ComparableExpressionBase<?> convert(AbstractFunctionExpr expr,
		ExprConverter converter) throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor exprVisitor = converter.getDslFieldExprVisitor();

		Expression<?> e = subExprs[0].accept(exprVisitor, converter);
		// Non-comparable expressions fail this cast with ClassCastException.
		return ((ComparableExpressionBase<?>) e).min();
	}

}
