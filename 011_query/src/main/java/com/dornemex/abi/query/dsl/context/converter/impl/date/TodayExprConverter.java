/*
 * Ignores its arguments and translates today into Querydsl's current-timestamp expression, the
 * same expression that now yields.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

public class TodayExprConverter implements DslExprConverter {

  @Override
  public String getFunctionName() {
    return "today";
  }

  @Override
  public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter exprConverter)
      throws ExecuteException {
    // The result is not cut to midnight, so it keeps the time of day of the current timestamp.
    return DateTimeExpression.currentTimestamp();
  }

}
