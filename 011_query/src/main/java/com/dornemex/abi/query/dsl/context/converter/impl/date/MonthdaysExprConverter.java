/*
 * Gives the number of days in the month of its date argument. It works by finding the day of month
 * of that month's last day.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.sql.DatePart;
import com.querydsl.sql.SQLExpressions;

public class MonthdaysExprConverter extends AbstractExprConverter {

  @Override
  public String getFunctionName() {
    return "monthdays";
  }

  @Override
  protected Expression<?> buildExpression(Expression<?>[] subExprs, int[] subExprDataTypes) {
    DateTimeExpression<?> dateexp = (DateTimeExpression<?>) subExprs[0];
    // 当月最后一天的“日”即当月天数
    DateTimeExpression<?> lastDayofMonth =
        SQLExpressions.addDays(SQLExpressions.addMonths(SQLExpressions.datetrunc(DatePart.month, dateexp), 1),-1);
    return (lastDayofMonth).dayOfMonth();
  }

}
