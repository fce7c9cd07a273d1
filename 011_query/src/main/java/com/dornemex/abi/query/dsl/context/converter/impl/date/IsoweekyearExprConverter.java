/*
 * Takes the year part of Querydsl's yearWeek value for a date.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;

public class IsoweekyearExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "isoweekyear";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // Dividing the packed year-and-week number by 100 and flooring drops the week digits; for
    // example, 202415 gives 2024.
    return ((DateTimeExpression<?>) subExprs[0]).yearWeek().divide(100).floor();
  }

}
