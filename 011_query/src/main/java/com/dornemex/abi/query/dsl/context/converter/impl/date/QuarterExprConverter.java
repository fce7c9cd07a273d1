/*
 * Derives the quarter, from 1 to 4, from the month of its date argument.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;

public class QuarterExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "quarter";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // Adding 2 before dividing by 3 and flooring maps months 1 to 3 onto 1; for example, month 5
    // gives 7 / 3 = 2.33, floored to 2.
    return Expressions.numberOperation(Integer.class, Ops.DateTimeOps.MONTH, subExprs[0]).add(2).divide(3)
        .floor();
  }

}
