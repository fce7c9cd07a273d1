/*
 * Builds the day-of-month of its one date argument as an Integer Querydsl operation.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;

public class DayExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "day";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // Only the first sub-expression is read, so any further arguments are ignored.
    return Expressions.numberOperation(Integer.class, Ops.DateTimeOps.DAY_OF_MONTH, subExprs[0]);
  }

}
