/*
 * Wraps the first three sub-expressions as numbers and passes them, in their given order, to
 * CustomExpressions.makeDate, which builds the date expression for the date function.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;

public class DateExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "date";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    return CustomExpressions.makeDate((NumberExpression) subExprs[0], (NumberExpression) subExprs[1],
        (NumberExpression) subExprs[2]);
  }

}
