/*
 * Translates the int function by rounding its first argument to a whole number. The optional
 * second argument is evaluated to a mode string, and each mode is built from floor, ceil, round,
 * abs and sign.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.math;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.ConstantImpl;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.MathExpressions;
import com.querydsl.core.types.dsl.NumberExpression;

import java.math.BigDecimal;

/**
 * 根据指定的方式取整
 */
public class IntExprConverter implements DslExprConverter {

    @Override
    public String getFunctionName() {
        return "int";
    }

    @Override
    public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter converter) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        Expression<?> field = subExprs[0].accept(converter.getDslFieldExprVisitor(), converter);
        // The cast type comes from the sub-expression's own return data type.
        NumberExpression<?> number = ExprVisitorUtil.castToNumber(field, subExprs[0].getReturnDataType());
        // 舍入的方式
        String mode = subExprs.length > 1 ? subExprs[1].execute(null).toString() : "floor";
        switch (mode) {
            // 向零舍入
            case "down":
                // Example: -2.7 gives abs 2.7, floor 2, times sign -1, which is -2.
                return number.abs().floor().multiply(MathExpressions.sign(number)).floor();
            // 四舍五入
            case "half_up":
                return number.round();
            // 五舍六入
            case "half_down":
                // The value is cast to BigDecimal so that the fractional test and the truncation
                // use decimal arithmetic.
                NumberExpression<BigDecimal> bigNum = number.castToNum(BigDecimal.class);
                CaseBuilder caseBuilder = new CaseBuilder();
                // Truncation toward zero uses the same method as down, so -2.5 gives -2.
                NumberExpression<BigDecimal> truncated = bigNum.abs().floor().multiply(MathExpressions.sign(bigNum)).castToNum(BigDecimal.class);
                // An exact .5 fraction truncates, so 2.5 gives 2, while other values round, so 2.6
                // gives 3.
                return caseBuilder.when(bigNum.abs().mod(new BigDecimal("1.0")).eq((Expression) ConstantImpl.create(0.5)))
                        .then(truncated)
                        .otherwise(bigNum.round());
            // 向正无穷舍入
            case "ceiling":
                return number.ceil();
            // 远离零舍入
            case "up":
                // Example: -2.3 gives abs 2.3, ceil 3, times sign -1, which is -3.
                return number.abs().ceil().multiply(MathExpressions.sign(number)).floor();
            // 向负无穷舍入
            default:
                return number.floor();
        }
    }
}
