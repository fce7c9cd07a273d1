/*
 * Converts the todate function's first argument to a date-time expression, chosen by its type
 * code. Date values pass through unchanged, strings (code 1) go to
 * CustomExpressions.parseDateTime, and numbers (code 2) go to CustomExpressions.numberToDatetime.
 * Anything else is wrapped in Querydsl's DATE operation.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.conversion;

import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.context.converter.impl.AbstractExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringExpression;

import java.util.Date;

public class ToDateExprConverter extends AbstractExprConverter {

    @Override
    public String getFunctionName() {
        return "todate";
    }

    @Override
    protected Expression<?> buildExpression(Expression<?>[] args,int[] dataTypes) {
        // Only args[0] and dataTypes[0] are read; any further arguments are ignored.
        if (ExprVisitorUtil.isDateType(dataTypes[0])) {
            return args[0];
        }else if(dataTypes[0] == 1){
            // 字符类型
            return CustomExpressions.parseDateTime((StringExpression) args[0]);
        }else if(dataTypes[0] == 2){
            // 数值类型
            return CustomExpressions.numberToDatetime((NumberExpression)args[0]);
        }else{
            return Expressions.dateTimeOperation(Date.class,Ops.DateTimeOps.DATE, args[0]);
        }
    }

}
