/*
 * Shifts a date forward, by default one day, or by optional day, month and year amounts applied in
 * that order.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.Expressions;

public class NextdayExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "nextday";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    DateTimeExpression<?> operate = (DateTimeExpression<?>) subExprs[0];
    // With the date alone, one day is added; this branch and the next never both run.
    if (subExprs.length == 1) {
      operate = Expressions.dateTimeOperation(operate.getType(), Ops.DateTimeOps.ADD_DAYS, operate,
          Expressions.constant(1));
    }
    if (subExprs.length > 1) {
      // The second argument replaces the default step, so nextday(d, 0) returns d unchanged.
      operate = Expressions.dateTimeOperation(operate.getType(), Ops.DateTimeOps.ADD_DAYS, operate,
          subExprs[1]);
    }
    if (subExprs.length > 2) {
      // Months are added after days, and years after months, so each step builds on the result of
      // the previous one.
      operate = Expressions.dateTimeOperation(operate.getType(), Ops.DateTimeOps.ADD_MONTHS, operate,
          subExprs[2]);
    }
    if (subExprs.length > 3) {
      operate = Expressions.dateTimeOperation(operate.getType(), Ops.DateTimeOps.ADD_YEARS, operate,
          subExprs[3]);
    }
    return operate;
  }

}
