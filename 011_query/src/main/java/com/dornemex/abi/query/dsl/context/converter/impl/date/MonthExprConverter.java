/*
 * Builds the month number of its date argument as an Integer Querydsl operation.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;

public class MonthExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "month";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // Only the first sub-expression is read, so any further arguments are ignored.
    return Expressions.numberOperation(Integer.class, Ops.DateTimeOps.MONTH, subExprs[0]);
  }

}
