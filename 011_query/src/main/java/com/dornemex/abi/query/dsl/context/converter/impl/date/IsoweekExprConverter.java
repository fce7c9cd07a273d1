/*
 * Gives the week part of Querydsl's yearWeek value for a date.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

public class IsoweekExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "isoweek";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // yearWeek packs year and week as one number, so mod 100 keeps its last two digits; for
    // example, 202415 gives 15.
    return ((DateTimeExpression<?>) subExprs[0]).yearWeek().mod(100);
  }

}
