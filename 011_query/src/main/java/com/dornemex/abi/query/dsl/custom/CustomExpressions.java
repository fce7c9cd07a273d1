/*
 * Factory methods that wrap Querydsl expressions in operations tagged with CustomOps operators.
 * These let a dialect's SQL templates render functions that Querydsl has no built-in for. Each
 * method only builds the expression tree, and the SQL text comes from the templates that map these
 * operators. Methods taking a format string pass it as a constant operand rather than splicing it
 * into the template.
 */
package com.dornemex.abi.query.dsl.custom;

import com.querydsl.core.types.ConstantImpl;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.NumberOperation;
import com.querydsl.core.types.dsl.SimpleOperation;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringOperation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class CustomExpressions {
    public static NumberOperation<?> median(NumberExpression<?> expr) {
        // The result keeps the input's type, so the median of an Integer expression is typed
        // Integer.
        return Expressions.numberOperation(expr.getType(), CustomOps.MEDIAN, expr);
    }

    @SuppressWarnings("unchecked")
    public static StringOperation format(DateTimeExpression<?> field, String format) {
        return Expressions.stringOperation(CustomOps.FORMAT, field, ConstantImpl.create(format));
    }

    @SuppressWarnings("unchecked")
    public static NumberOperation<BigDecimal> dateToLong(DateTimeExpression<?> field) {
        // The result is typed BigDecimal whatever date type the field has.
        return Expressions.numberOperation(BigDecimal.class, CustomOps.DATE_LONG, field);
    }

    public static SimpleOperation<?> greatest(Expression<?>... args) {
        // The result type comes from the first argument, so a call with no arguments throws
        // ArrayIndexOutOfBoundsException. All arguments are grouped into one list expression, so
        // the template receives a single operand.
        Class<?> type = args[0].getType();
        return Expressions.operation(type, CustomOps.GREATEST, ExpressionUtils.list(type, Arrays.asList(args)));
    }

    public static SimpleOperation<?> least(Expression<?>... args) {
        Class<?> type = args[0].getType();
        // Same typing and single-list-operand rule as greatest.
        return Expressions.operation(type, CustomOps.LEAST, ExpressionUtils.list(type, Arrays.asList(args)));
    }

    public static StringExpression replace(StringExpression str, StringExpression oldStr, StringExpression newStr) {
        return Expressions.stringOperation(CustomOps.REPLACE, str, oldStr, newStr);
    }

    public static StringExpression substitute(
            StringExpression str,
            StringExpression oldStr,
            StringExpression newStr,
            NumberExpression<?> occurrence) {
        // Same as replace plus a numeric fourth operand, in the order string, old, new,
        // occurrence.
        return Expressions.stringOperation(CustomOps.SUBSTITUTE, str, oldStr, newStr, occurrence);
    }

    public static NumberExpression<Integer> charLength(StringExpression str) {
        // The result is typed Integer, unlike the Number type the operator itself reports.
        return Expressions.numberOperation(Integer.class, CustomOps.CHAR_LENGTH, str);
    }

    public static StringExpression properties(Expression<?>... args) {
        Class<?> type = args[0].getType();
        // Packs the arguments into one list like greatest, with its element type taken from the
        // first argument, yet the result is always typed String.
        return Expressions.stringOperation(CustomOps.PROPERTIES_AGG, ExpressionUtils.list(type, Arrays.asList(args)));
    }

    public static BooleanExpression nullSafeEq(Expression<?> left, Expression<?> right) {
        return Expressions.booleanOperation(CustomOps.NULLSAFEEQ, left, right);
    }

    public static DateTimeExpression<Date> parseDateTime(StringExpression expr) {
        return Expressions.dateTimeOperation(Date.class, CustomOps.PARSE_DATETIME, expr);
    }

    public static DateTimeExpression<Date> numberToDatetime(NumberExpression<?> expr) {
        return Expressions.dateTimeOperation(Date.class, CustomOps.NUMBER_TO_DATETIME, expr);
    }

    public static StringExpression formatNumber(NumberExpression<?> expr, String format) {
        return Expressions.stringOperation(CustomOps.FORMAT_NUMBER, expr, ConstantImpl.create(format));
    }

    public static DateTimeExpression<Date> makeDate(NumberExpression<?> year, NumberExpression<?> month, NumberExpression<?> day) {
        // The three numeric operands are passed in year, month, day order, and the result is typed
        // Date.
        return Expressions.dateTimeOperation(Date.class, CustomOps.MAKE_DATE, year, month, day);
    }
}
