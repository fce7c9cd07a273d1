/*
 * Translates the week function into a Querydsl expression for the week-of-year number of a date
 * field, starting at 1. The field and the first day of its year are each moved back to the day
 * before their own week starts. The count of whole weeks between those two days, plus one, is the
 * result.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.DateTimeOperation;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.sql.DatePart;
import com.querydsl.sql.SQLExpressions;

import java.util.Date;

/**
 * week
 */
public class WeekExprConverter implements DslExprConverter {

    @Override
    public String getFunctionName() {
        return "week";
    }

    @Override
    public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter converter) throws ExecuteException {
        // 语义对应： 使用公式 每周的时间 - {星期数}
        IExpr[] subExprs = expr.getSubExprs();
        DateTimeExpression<?> field = (DateTimeExpression<?>) subExprs[0].accept(converter.getDslFieldExprVisitor(), converter);
        // Weeks start on Sunday unless there are exactly two arguments and the second evaluates to
        // "Monday" in any letter case. Any other argument count keeps Sunday.
        boolean isSunDayFirst = subExprs.length != 2 || !"Monday".equalsIgnoreCase(subExprs[1].execute(null).toString());
        // First day of the field's year, which is the reference for week 1.
        DateTimeExpression<?> firstDay = SQLExpressions.datetrunc(DatePart.year, field);
        DateTimeOperation<Date> date;
        DateTimeOperation<Date> startDate;
        if (isSunDayFirst) {
            // 星期数为1-7(sunday)
            date = Expressions.dateTimeOperation(Date.class, Ops.DateTimeOps.ADD_DAYS, field, field.dayOfWeek().negate());
            startDate = Expressions.dateTimeOperation(Date.class, Ops.DateTimeOps.ADD_DAYS, firstDay, firstDay.dayOfWeek().negate());
        } else {
            // 星期数为1-7(monday)
            date = Expressions.dateTimeOperation(Date.class, Ops.DateTimeOps.ADD_DAYS, field, field.dayOfWeek().add(5).mod(7).add(1).negate());
            // (dayOfWeek + 5) mod 7 + 1 turns Sunday=1..Saturday=7 into Monday=1..Sunday=7, so
            // Monday 2 becomes 1 and Sunday 1 becomes 7.
            startDate = Expressions.dateTimeOperation(Date.class, Ops.DateTimeOps.ADD_DAYS, firstDay, firstDay.dayOfWeek().add(5).mod(7).add(1).negate());
        }
        NumberExpression<Integer> datediff = SQLExpressions.datediff(DatePart.day, startDate, date);
        // Example with a Sunday start and a year whose first day is a Wednesday (4): the year
        // anchor is the Saturday four days earlier. The first Sunday of that year moves back one
        // day to a Saturday 7 days after it, so 7 / 7 + 1 gives week 2.
        return datediff.divide(7).floor().add(1);
    }
}
