/*
 * Wraps the first formula argument in the project's properties() function expression. It
 * implements DslExprConverter directly: the first sub-expression is visited with the converter's
 * field visitor, and the resulting expression is passed on without any type cast.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.string;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;

/**
 * 对第一个参数生成properties()函数表达式。
 */
public class PropertiesExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "properties";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter converter)
			throws ExecuteException {
		
		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor visitor = converter.getDslFieldExprVisitor();
		// Only subExprs[0] is used; further sub-expressions are neither visited nor checked, and
		// with no sub-expressions this index throws ArrayIndexOutOfBoundsException.
		Expression<?> field = subExprs[0].accept(visitor, converter);
		// No data type is consulted, so the field reaches CustomExpressions.properties in whatever
		// Querydsl type the visitor produced.
		return CustomExpressions.properties(field);
	}

}
