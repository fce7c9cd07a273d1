/*
 * Translates lastday into the last day of the month, of the year, or of a week-based span around
 * the date. A code in the optional second argument picks which one.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.sql.DatePart;
import com.querydsl.sql.SQLExpressions;

public class LastdayExprConverter implements DslExprConverter {

  @Override
  public String getFunctionName() {
    return "lastday";
  }

  @Override
  public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter exprConverter)
      throws ExecuteException {
    IExpr[] lefts = expr.getSubExprs();

    DateTimeExpression<?> d = (DateTimeExpression<?>) lefts[0].accept(exprConverter.getDslFieldExprVisitor(), exprConverter);
    // With no second argument, or with a code that matches no case, the year's last day is used.
    String dpType = "YD";
    if (lefts.length > 1) {
      // The code is evaluated here with a null argument, and its string form is compared to the
      // case labels.
      dpType = lefts[1].execute(null).toString();
    }
    switch (dpType) {
      case "MD":
        // Truncating to the month, adding a month and stepping back a day gives the month's last
        // day; for example, 2024-02-10 gives 2024-02-29.
        return SQLExpressions.addDays(SQLExpressions.addMonths(SQLExpressions.datetrunc(DatePart.month, d), 1), -1);
      case "WD":
        // Five days after the week start of the next day (a Sunday belongs to the week it
        // starts). With Firstday WD at one day before it, the two span seven days.
        return SQLExpressions.addDays(SQLExpressions.datetrunc(DatePart.week, SQLExpressions.addDays(d, 1)), 5);
      case "YD":
      default:
        // Built the same way as MD at year level; for example, 2023-06-15 gives 2023-12-31.
        return SQLExpressions.addDays(SQLExpressions.addYears(SQLExpressions.datetrunc(DatePart.year, d), 1), -1);
    }
  }

}
