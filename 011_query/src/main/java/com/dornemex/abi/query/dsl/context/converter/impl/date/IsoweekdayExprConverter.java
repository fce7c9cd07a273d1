/*
 * Turns Querydsl's day of week into a Monday-first number from 1 to 7.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

public class IsoweekdayExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "isoweekday";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // Querydsl counts Sunday as 1 through Saturday as 7. Monday (2) gives (2 + 5) % 7 + 1 = 1, and
    // Sunday (1) gives 6 + 1 = 7.
    return ((DateTimeExpression<?>) subExprs[0]).dayOfWeek().add(5).mod(7).add(1);
  }

}
