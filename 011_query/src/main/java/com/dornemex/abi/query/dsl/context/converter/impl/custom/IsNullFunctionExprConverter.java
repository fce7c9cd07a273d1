/*
 * Implements isnull: for text (type code 1) it tests equality with the empty string, and for other
 * types it uses Querydsl's IS NULL check.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.custom;

import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.StringExpression;

public class IsNullFunctionExprConverter extends AbstractExprConverter{
    @Override
    public String getFunctionName(){
        return "isnull";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] expressions, int[] dataTypes) {
        // 字符类型按空串判断
        if (dataTypes[0] == 1) {
            // The text branch compares with "" alone and adds no IS NULL test.
            return ((StringExpression) expressions[0]).eq("");
        } else {
            return ((SimpleExpression<?>) expressions[0]).isNull();
        }
    }
}
