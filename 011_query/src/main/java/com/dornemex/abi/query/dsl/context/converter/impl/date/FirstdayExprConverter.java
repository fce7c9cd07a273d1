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

public class FirstdayExprConverter implements DslExprConverter {

  @Override
  public String getFunctionName() {
    return "firstday";
  }

  @Override
  public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter exprConverter)
      throws ExecuteException {
    IExpr[] lefts = expr.getSubExprs();

    DateTimeExpression<?> d = (DateTimeExpression<?>) lefts[0].accept(exprConverter.getDslFieldExprVisitor(), exprConverter);
    // Without a second argument the unit defaults to YD, the first day of the year. Unknown unit
    // strings also fall back to YD.
    String dpType = "YD";
    if (lefts.length > 1) {
      dpType = lefts[1].execute(null).toString();
    }
    switch (dpType) {
      case "MD":
        return SQLExpressions.datetrunc(DatePart.month, d);
      case "WD":
        // WD returns the day before the week start that datetrunc yields for the next day (a Sunday
        // starts its own week), so it pairs with Lastday WD to span seven days.
        return SQLExpressions.addDays(SQLExpressions.datetrunc(DatePart.week, SQLExpressions.addDays(d, 1)), -1);
      case "YD":
      default:
        return SQLExpressions.datetrunc(DatePart.year, d);
    }
  }

}
