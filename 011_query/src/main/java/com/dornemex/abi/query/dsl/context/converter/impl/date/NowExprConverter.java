/*
 * Ignores its arguments and translates now into Querydsl's current-timestamp expression.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

public class NowExprConverter implements DslExprConverter {

  @Override
  public String getFunctionName() {
    return "now";
  }

  @Override
  public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter exprConverter)
      throws ExecuteException {
    // expr is not read, so any sub-expressions given to now never reach the query.
    return DateTimeExpression.currentTimestamp();
  }

}
