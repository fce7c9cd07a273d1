/*
 * Turns a function call into a Querydsl expression by converting every argument first and handing
 * the results to a subclass. convert visits each sub-expression with the converter's field visitor
 * and records its return data type at the same index, so args[i] and dataTypes[i] describe the
 * same argument, then calls buildExpression.
 */
package com.dornemex.abi.query.dsl.context.converter.impl;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;

public abstract class AbstractExprConverter implements DslExprConverter {

	protected ExprConverter converter;

	@Override
	public Expression<?> convert(AbstractFunctionExpr expr,
		ExprConverter converter) throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor visitor = converter.getDslFieldExprVisitor();

		Expression<?>[] args = new Expression[subExprs.length];
		int[] dataType = new int[subExprs.length];
		for (int i = 0; i < subExprs.length; i++) {
			args[i] = subExprs[i].accept(visitor, converter);
			dataType[i] = subExprs[i].getReturnDataType();
		}
		// Stored before buildExpression runs so subclasses can reach the converter from there;
		// each call overwrites the value left by the previous one.
		this.converter = converter;

		return buildExpression(args, dataType);
	}

	protected abstract Expression<?> buildExpression(Expression<?>[] args,
		int[] dataTypes);
}
