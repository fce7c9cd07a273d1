/*
 * Converts the tonumber function's first argument to a numeric expression. Text becomes a SQL CASE
 * that casts only numeric-looking strings, and other types go through
 * ExprVisitorUtil.castToNumber.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.conversion;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.StringExpression;

import java.math.BigDecimal;

public class ToNumberExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "tonumber";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args, int[] dataTypes) {
        // 字符类型：仅对数字形式的字符串转换，否则为 null
        if (dataTypes[0] == 1) {
            StringExpression strVal = ExprVisitorUtil.castToString(args[0], dataTypes[0], converter);
            // The pattern takes an optional minus, digits, an optional dot and more digits:
            // "-3.5", "12" and "7." cast to BigDecimal, while ".5", "+1", "1e3" or " 12" give
            // NULL.
            return Expressions.cases()
                    .when(strVal.matches("^-?[0-9]+\\.?[0-9]*$"))
                    .then(strVal.castToNum(BigDecimal.class))
                    .otherwise((BigDecimal) null);
        } else {
            return ExprVisitorUtil.castToNumber(args[0], dataTypes[0]);
        }
    }

}
