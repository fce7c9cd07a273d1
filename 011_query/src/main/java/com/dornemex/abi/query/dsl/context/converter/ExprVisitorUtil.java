/*
 * Static helpers that build Querydsl expressions typed by an integer data-type code and convert
 * between those types. Code 2 builds BigDecimal numbers, codes 3, 4 and 5 build java.util.Date
 * date-times, code 6 builds booleans, and 0, 1 or any other code builds strings. converterDataType
 * routes to castToString or castToNumber. Both casts rely on the expression's actual class
 * matching its source code and throw ClassCastException when it does not.
 */
package com.dornemex.abi.query.dsl.context.converter;

import com.dornemex.abi.common.i18n.InternationalDate;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.dornemex.abi.query.dsl.custom.templates.IExtendTemplates;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Visitor;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.LiteralExpression;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;

import java.math.BigDecimal;
import java.util.Date;

public class ExprVisitorUtil {

    /**
     * Wraps a raw SQL template with its arguments; dataType alone decides whether the result is a
     * number, date-time, boolean or string template, and unknown codes become strings.
     */
    public static Expression<?> createExpression(String template, int dataType, Object... args) {
        switch (dataType) {
            case 2:
                return Expressions.numberTemplate(BigDecimal.class, template, args);
            case 3:
            case 4:
            case 5:
                return Expressions.dateTimeTemplate(Date.class, template, args);
            case 6:
                return Expressions.booleanTemplate(template, args);
            case 1:
            case 0:
            default:
                return Expressions.stringTemplate(template, args);

        }
    }

    /**
     * Refers to a column of table. String columns (codes 0, 1 and unknown codes) are always
     * wrapped as coalesce(column, ''), so a NULL reads as an empty string and the result is no
     * longer a path, while the other types stay nullable paths.
     */
    public static Expression<?> createExpression(EntityPath<?> table, String fieldName, int dataType) {
        switch (dataType) {
            case 2:
                return Expressions.numberPath(BigDecimal.class, table, fieldName);
            case 3:
            case 4:
            case 5:
                return Expressions.dateTimePath(Date.class, table, fieldName);
            case 6:
                return Expressions.booleanPath(table, fieldName);
            case 1:
            case 0:
            default:
                return Expressions.stringPath(table, fieldName).coalesce("");
        }
    }

    /**
     * Same as the three-argument form, except that the empty-string coalesce on string columns is
     * applied only when needCoalesce is true; passing true gives exactly the shorter overload's
     * result.
     */
    public static Expression<?> createExpression(EntityPath<?> table, String fieldName, int dataType,
                                                 boolean needCoalesce) {
        switch (dataType) {
            case 2:
                return Expressions.numberPath(BigDecimal.class, table, fieldName);
            case 3:
            case 4:
            case 5:
                return Expressions.dateTimePath(Date.class, table, fieldName);
            case 6:
                return Expressions.booleanPath(table, fieldName);
            case 1:
            case 0:
            default:
                StringPath stringPath = Expressions.stringPath(table, fieldName);
                if (needCoalesce) {
                    return stringPath.coalesce("");
                }
                return stringPath;
        }
    }

    public static Expression<?> converterDataType(Expression<?> expression, int sourceDataType, int dataType) {
        return converterDataType(expression, sourceDataType, dataType, null);
    }

    /**
     * Returns the expression unchanged when the codes are equal, and also for any target other
     * than 1 or 2; for example, source 1 with target 4 comes back as the same string expression.
     * converter may be null and is used only to format dates as strings.
     */
    public static Expression<?> converterDataType(Expression<?> expression, int sourceDataType, int dataType,
                                                  ExprConverter converter) {
        if (sourceDataType == dataType) {
            return expression;
        }
        if (dataType == 1) {
            return castToString(expression, sourceDataType, converter);
        } else if (dataType == 2) {
            return castToNumber(expression, sourceDataType);
        } else {
            return expression;
        }
    }

    /**
     * Source codes 1 and 6 must be LiteralExpressions and get a SQL cast to BigDecimal. Code 2 is
     * a plain downcast, and date codes go through dateToLong. A mismatched runtime class throws
     * ClassCastException.
     */
    public static NumberExpression<?> castToNumber(Expression<?> expression, int dataType) {
        switch (dataType) {
            case 1:
            case 6:
                return ((LiteralExpression<?>) expression).castToNum(BigDecimal.class);
            case 2:
                return (NumberExpression<?>) expression;
            case 3:
            case 4:
            case 5:
                return CustomExpressions.dateToLong((DateTimeExpression<?>) expression);
            default:
                // wraps the expression unchanged, only exposing it as a number expression
                return new NumberExpression((Expression) expression) {
                    @Override
                    public Object accept(Visitor v, Object context) {
                        return expression.accept(v, context);
                    }
                };
        }
    }

    /**
     * A number source goes through stringValue, and code 0 is only re-typed as a string expression
     * with no SQL change. Other non-date codes must be LiteralExpressions.
     */
    public static StringExpression castToString(Expression<?> expression, int dataType, ExprConverter converter) {
        if (dataType == 2) {
            return ((NumberExpression<?>) expression).stringValue();
        }
        if (dataType == 0) {
            return Expressions.asString((Expression<String>) expression);
        }
        if (isDateType(dataType)) {
            // With an i18n context, the pattern comes from its InternationalDate: code 4 takes the
            // date pattern, and 3 and 5 take the date-time pattern. Templates implementing
            // IExtendTemplates translate that Java-style pattern into the database's own syntax,
            // while other templates receive it unchanged.
            if (converter != null && converter.getI18nContext() != null) {
                InternationalDate intlDate = converter.getI18nContext().getInternationalDate();
                String javaFormat = dataType == 4 ? intlDate.getDateFormat() : intlDate.getDateTimeFormat();
                String dbFormat = converter.getSqlTemplates() instanceof IExtendTemplates ?
                        ((IExtendTemplates) converter.getSqlTemplates()).convertFormat(javaFormat) : javaFormat;
                return CustomExpressions.format((DateTimeExpression<?>) expression, dbFormat);
            } else {
                // Without a converter or an i18n context, code 4 formats the date only and codes 3
                // and 5 add the time to the second. A converter with extended templates still
                // translates the fixed pattern.
                if (dataType == 4) {
                    String dbFormat = converter != null && converter.getSqlTemplates() instanceof IExtendTemplates ?
                            ((IExtendTemplates) converter.getSqlTemplates()).convertFormat("yyyy-MM-dd") :
                            "yyyy-MM-dd";
                    return CustomExpressions.format((DateTimeExpression<?>) expression, dbFormat);
                } else {
                    String dbFormat = converter != null && converter.getSqlTemplates() instanceof IExtendTemplates ?
                            ((IExtendTemplates) converter.getSqlTemplates()).convertFormat("yyyy-MM-dd HH:mm:ss") :
                            "yyyy-MM-dd HH:mm:ss";
                    return CustomExpressions.format((DateTimeExpression<?>) expression, dbFormat);
                }
            }
        }
        return ((LiteralExpression<?>) expression).stringValue();
    }

    /**
     * Codes 3, 4 and 5 count as dates, the same grouping the createExpression switches map to
     * date-time.
     */
    public static boolean isDateType(int dataType) {
        return dataType == 4 || dataType == 3 || dataType == 5;
    }
}
