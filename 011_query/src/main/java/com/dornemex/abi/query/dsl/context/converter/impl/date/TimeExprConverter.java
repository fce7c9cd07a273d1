/*
 * Turns three number arguments into a fraction of a day, treating them as hour, minute and second
 * counts.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;

public class TimeExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "time";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    // The 86400.0 literal keeps the division fractional; for example, 12, 0 and 0 give 43200 /
    // 86400.0 = 0.5.
    return ExprVisitorUtil.createExpression("(({0} * 3600) + ({1} * 60) + {2}) / 86400.0",
        subExprDataTypes[0], subExprs[0], subExprs[1], subExprs[2]);
  }

}
