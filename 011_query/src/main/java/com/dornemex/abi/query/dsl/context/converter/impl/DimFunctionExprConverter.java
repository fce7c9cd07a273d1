/*
 * Converts the dim function: the first argument becomes a Querydsl field, and when a second
 * argument is given and the field is a date, the field is rewritten as a numeric date part chosen
 * by that argument.
 */
package com.dornemex.abi.query.dsl.context.converter.impl;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

public class DimFunctionExprConverter implements DslExprConverter {

	@Override
	public String getFunctionName() {
		return "dim";
	}

	@Override
	public Expression<?> convert(AbstractFunctionExpr expr,
		ExprConverter converter) throws ExecuteException {

		IExpr[] subExprs = expr.getSubExprs();
		DslFieldExprVisitor visitor = converter.getDslFieldExprVisitor();

		Expression<?> field = subExprs[0].accept(visitor, converter);
		if (subExprs.length == 1 || !ExprVisitorUtil.isDateType(
			subExprs[0].getReturnDataType())) {
			// 参数个数为 1 或非日期类型，直接返回表达式，无需转为 date-dim
			return field;
		}

		// Reached only for date-typed fields, which are expected to convert to a
		// DateTimeExpression; any other expression shape throws ClassCastException here.
		DateTimeExpression<?> dateExpression = (DateTimeExpression<?>) field;

		// The part name is evaluated with a null context and read as text.
		String partValue = subExprs[1].execute(null).toString();

		switch (partValue) {
			case "DATE_YM": {
				// Year times 100 plus month, e.g. 2023-07 gives 202300 + 7 = 202307.
				return dateExpression.year().multiply(100)
					.add(dateExpression.month());
			}
			// Quarter is floor((month + 2) / 3); July gives 9 / 3 = 3, so 2023-07 becomes 20230 +
			// 3 = 20233.
			case "DATE_YQ": {
				return dateExpression.year().multiply(10)
					.add(dateExpression.month().add(2).divide(3).floor());
			}
			case "DATE_QUARTER": {
				return dateExpression.month().add(2).divide(3).floor();
			}
			case "DATE_YEAR": {
				return dateExpression.year();
			}
			case "DATE_MONTH": {
				return dateExpression.month();
			}
			case "DATE_DAY": {
				return dateExpression.dayOfMonth();
			}
			// Any other part name yields yyyymmdd as a number, e.g. 2023-07-05 gives 20230000 +
			// 700 + 5 = 20230705.
			default: {
				return dateExpression.year().multiply(10000)
					.add(dateExpression.month().multiply(100))
					.add(dateExpression.dayOfMonth());
			}
		}

	}
}
