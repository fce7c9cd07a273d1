/*
 * Builds the not function by negating its first argument. It implements DslExprConverter directly,
 * so it converts the sub-expression itself with the converter's field visitor instead of receiving
 * prepared arguments.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.logic;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;

/**
 * not函数
 */
public class NotExprConverter implements DslExprConverter {

   @Override
    public String getFunctionName() {
        return "not";
    }

    @Override
    public Expression<?> convert(AbstractFunctionExpr expr, ExprConverter converter) throws ExecuteException {
        // Only subExprs[0] is converted, and any further sub-expressions are ignored.
        IExpr[] subExprs = expr.getSubExprs();
        DslFieldExprVisitor visitor = converter.getDslFieldExprVisitor();
        Expression<?> arg = subExprs[0].accept(visitor, converter);
        // The converted argument must be a BooleanExpression, or the cast throws.
        return ((BooleanExpression) arg).not();
    }
}
