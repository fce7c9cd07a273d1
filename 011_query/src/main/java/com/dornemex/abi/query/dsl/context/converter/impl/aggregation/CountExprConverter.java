/*
 * Converts the count function into a Querydsl count over the first argument, giving a Long-valued
 * expression. No numeric coercion is applied, so any field whose expression is comparable can be
 * counted, and arguments after the first are ignored.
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
import com.querydsl.core.types.dsl.NumberExpression;

public class CountExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "count";
	}

	@Override
	public NumberExpression<Long> convert(AbstractFunctionExpr expr,
		ExprConverter converter) throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor exprVisitor = converter.getDslFieldExprVisitor();
		Expression<?> e = subExprs[0].accept(exprVisitor, converter);
		// The visited expression must be a ComparableExpressionBase; anything else raises
		// ClassCastException at this cast.
		return ((ComparableExpressionBase<?>) e).count();
	}

}
