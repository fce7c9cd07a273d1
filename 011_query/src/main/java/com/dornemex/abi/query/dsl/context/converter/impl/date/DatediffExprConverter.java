/*
 * Translates datediff into a Querydsl expression for the gap between two dates, in a unit picked
 * by a third argument code. Y, M and D map straight onto Querydsl's difference operations. MD, YM
 * and YD are built from the day, month and year parts of the earlier and later date, which LEAST
 * and GREATEST pick out. That unsigned value is then multiplied by the sign of the day difference
 * between the first and second date. Yes/no tests are written as arithmetic on SIGN and GREATEST,
 * and CASE appears only in the YD builder.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.date;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomOps;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.MathExpressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.sql.DatePart;
import com.querydsl.sql.SQLExpressions;

import java.util.Arrays;

public class DatediffExprConverter implements DslExprConverter {

  @Override
  public String getFunctionName() {
    return "datediff";
  }

  @Override
  public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter exprConverter)
      throws ExecuteException {
    IExpr[] lefts = expr.getSubExprs();

    // The first two arguments go through the field visitor and are cast to DateTimeExpression, so
    // a non-date argument fails here with a ClassCastException.
    DateTimeExpression<?> d1 = (DateTimeExpression<?>) lefts[0].accept(exprConverter.getDslFieldExprVisitor(), exprConverter);
    DateTimeExpression<?> d2 = (DateTimeExpression<?>) lefts[1].accept(exprConverter.getDslFieldExprVisitor(), exprConverter);
    // The unit argument is evaluated here with a null argument rather than translated to SQL, and
    // its string form picks the branch. Fewer than three arguments fail at these array reads.
    String dpType = lefts[2].execute(null).toString();
    switch (dpType) {
      case "Y":
        return Expressions.operation(Integer.class, Ops.DateTimeOps.DIFF_YEARS, d1, d2);
      case "M":
        return Expressions.operation(Integer.class, Ops.DateTimeOps.DIFF_MONTHS, d1, d2);
      case "D":
        return Expressions.operation(Integer.class, Ops.DateTimeOps.DIFF_DAYS, d1, d2);
      case "MD":
        return convertMD(d1, d2);
      case "YM":
        return convertYM(d1, d2);
      // YD and any unrecognised code share this branch.
      case "YD":
      default:
        return convertYD(d1, d2);
    }
  }

  /**
   * LEAST over both dates, typed as the left date, so the parts taken below come from the earlier
   * date whatever the argument order; greatestDate mirrors it with GREATEST.
   */
  private DateTimeExpression<?> leastDate(DateTimeExpression<?> left, DateTimeExpression<?> right) {
    return Expressions.dateTimeOperation(left.getType(), CustomOps.LEAST,
        ExpressionUtils.list(Integer.class, Arrays.asList(left, right)));
  }

  private DateTimeExpression<?> greatestDate(DateTimeExpression<?> left, DateTimeExpression<?> right) {
    return Expressions.dateTimeOperation(left.getType(), CustomOps.GREATEST,
        ExpressionUtils.list(Integer.class, Arrays.asList(left, right)));
  }

  /**
   * Day-of-month gap: later day minus earlier day, plus the length of the month before the later
   * date's month when that gap is negative.
   */
  private Expression<?> convertMD(DateTimeExpression<?> d1, DateTimeExpression<?> d2) {
    DateTimeExpression<?> minDate = leastDate(d1, d2);
    DateTimeExpression<?> maxDate = greatestDate(d1, d2);
    // 正负
    NumberExpression<Integer> posi = MathExpressions.sign(Expressions.numberOperation(Integer.class, Ops.DateTimeOps.DIFF_DAYS, d1, d2));
    // 结果=最大日期的“日”-最小日期的“日”，差为负时再加上最大日期的上个月份天数
    // 最小日期的日
    NumberExpression<Integer> minDateDays = minDate.dayOfMonth();
    // 最大的“日”
    NumberExpression<Integer> maxDateDays = maxDate.dayOfMonth();
    // 最大日期的上个月份天数
    NumberExpression<Integer> farDays = SQLExpressions.addDays(SQLExpressions.datetrunc(DatePart.month, maxDate), -1).dayOfMonth();
    NumberExpression<Integer> subDays = maxDateDays.subtract(minDateDays);
    // GREATEST(0, -SIGN(subDays)) is 1 only when subDays is negative and 0 otherwise, so the month
    // length is added only then.
    NumberExpression<Integer> mulDays = Expressions.numberOperation(Integer.class, CustomOps.GREATEST,
        ExpressionUtils.list(Integer.class, Arrays.asList(Expressions.asNumber(0), MathExpressions.sign(subDays).negate())));

    // Example: 2024-01-31 and 2024-03-05 give subDays 5 - 31 = -26, mulDays 1, farDays 29 (from
    // 2024-02-29), so the result is 3 before the sign. Equal dates give 0 through the sign.
    return subDays.add(mulDays.multiply(farDays)).multiply(posi);
  }

  private Expression<?> convertYM(DateTimeExpression<?> d1, DateTimeExpression<?> d2) {
    DateTimeExpression<?> minDate = leastDate(d1, d2);
    DateTimeExpression<?> maxDate = greatestDate(d1, d2);
    // 正负
    NumberExpression<Integer> posi = MathExpressions.sign(Expressions.numberOperation(Integer.class, Ops.DateTimeOps.DIFF_DAYS, d1, d2));

    // 结果=({(最大日期的月-最小日期的月+12)%12}-[(最小日期的“日”>最大日期的“日”)?1:0]+12)%12
    NumberExpression<Integer> max = maxDate.month();
    NumberExpression<Integer> min = minDate.month();
    NumberExpression<Integer> minDays = minDate.dayOfMonth();
    NumberExpression<Integer> maxDays = maxDate.dayOfMonth();
    // condition is GREATEST(0, SIGN(minDays - maxDays)): it is 1 when the earlier date's day is
    // after the later date's day, which takes one month off.
    NumberExpression<Integer> subdays = minDays.subtract(maxDays);
    NumberExpression<Integer> condition = Expressions.numberOperation(Integer.class, CustomOps.GREATEST,
        ExpressionUtils.list(Integer.class, Arrays.asList(Expressions.asNumber(0), MathExpressions.sign(subdays))));
    // 12 is added before each mod so the operand stays non-negative. Example: 2023-11-20 and
    // 2024-02-10 give (2 - 11 + 12) % 12 = 3, minus 1 is 2, and (2 + 12) % 12 = 2.
    return max.subtract(min).add(12).mod(12).subtract(condition).add(12).mod(12).multiply(posi);
  }

  private Expression<?> convertYD(DateTimeExpression<?> d1, DateTimeExpression<?> d2) {
    DateTimeExpression<?> minDate = leastDate(d1, d2);
    DateTimeExpression<?> maxDate = greatestDate(d1, d2);
    // 正负
    NumberExpression<Integer> posi = MathExpressions.sign(Expressions.numberOperation(Integer.class, Ops.DateTimeOps.DIFF_DAYS, d1, d2));
    // The forward result is measured from the earlier to the later date and gets its sign from d1
    // and d2 only here.
    return buildYDForward(minDate, maxDate).multiply(posi);
  }

  private NumberExpression<Integer> buildYDForward(DateTimeExpression<?> minDate, DateTimeExpression<?> maxDate) {
    // 如果最小日期与最大日期是同一年，结果=两日期相差天数
    NumberExpression<Integer> sameYearResult = Expressions.asNumber(0)
        .add(Expressions.operation(Integer.class, Ops.DateTimeOps.DIFF_DAYS, minDate, maxDate));
    NumberExpression<Integer> y1 = minDate.year();
    NumberExpression<Integer> y2 = maxDate.year();
    // yearsBetween is zero or negative, so ADD_YEARS moves the later date back into the earlier
    // date's year.
    NumberExpression<Integer> yearsBetween = y1.subtract(y2);
    // 将最大日期平移到最小日期所在年份
    DateTimeExpression<?> maxAlign = Expressions.dateTimeOperation(maxDate.getType(), Ops.DateTimeOps.ADD_YEARS, maxDate, yearsBetween);
    // Where the shifted later date falls before the earlier date in the year, this is negative,
    // and the year length is added below.
    NumberExpression<Integer> subDaysOfYear = maxAlign.dayOfYear().subtract(minDate.dayOfYear());

    // 最小日期所在年份的天数
    NumberExpression<Integer> minDaysUnderYear = SQLExpressions
        .addDays(SQLExpressions.addYears(SQLExpressions.datetrunc(DatePart.year, minDate), 1), -1).dayOfYear();
    // 差为负时加上最小日期所在年份的天数
    NumberExpression<Integer> mulDays = Expressions.numberOperation(Integer.class, CustomOps.GREATEST,
        ExpressionUtils.list(Integer.class, Arrays.asList(Expressions.asNumber(0), MathExpressions.sign(subDaysOfYear).negate())));
    // Example: 2023-12-20 (day 354) and 2024-01-05 shift to 2023-01-05 (day 5). The gap is -349,
    // mulDays is 1 and 2023 has 365 days, so the base is 16. leapAdjust is 0 because the later
    // month is before March.
    NumberExpression<Integer> baseResult = subDaysOfYear.add(mulDays.multiply(minDaysUnderYear));

    // 最大日期所在年份的天数
    NumberExpression<Integer> maxDaysUnderYear = SQLExpressions
        .addDays(SQLExpressions.addYears(SQLExpressions.datetrunc(DatePart.year, maxDate), 1), -1).dayOfYear();
    // 闰年（3月及以后）另多+-1
    NumberExpression<Integer> leapAdjust = new CaseBuilder()
        .when(maxDaysUnderYear.eq(366).and(maxDate.month().goe(3)).and(minDaysUnderYear.eq(365)))
        .then(Expressions.asNumber(1))
        .when(minDaysUnderYear.eq(366).and(minDate.month().goe(3)).and(maxDaysUnderYear.eq(365)))
        .then(Expressions.asNumber(-1))
        .otherwise(Expressions.asNumber(0));

    // The CASE uses the plain day difference when both dates share a year. Otherwise it uses the
    // aligned result with the leap-year correction.
    return new CaseBuilder().when(y1.eq(y2)).then(sameYearResult)
        .otherwise(baseResult.add(leapAdjust));
  }

}
