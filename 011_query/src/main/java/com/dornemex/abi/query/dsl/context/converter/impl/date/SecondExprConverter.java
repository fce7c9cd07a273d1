/*
 * Builds the seconds field of its date-time argument as an Integer Querydsl operation.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;

public class SecondExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "second";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // Only the first sub-expression is read, so any further arguments are ignored.
    return Expressions.numberOperation(Integer.class, Ops.DateTimeOps.SECOND, subExprs[0]);
  }

}
