/*
 * Contract for turning one named function call of the expression grammar into a Querydsl
 * expression; the registry files each implementation by the name it reports.
 */
package com.dornemex.abi.query.dsl.context.converter;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;

public interface DslExprConverter {

    /**
     * 获得函数名称
     */
    String getFunctionName();

    /**
     * May throw ExecuteException when the call cannot be converted.
     */
    Expression<?> convert(AbstractFunctionExpr expr, ExprConverter context) throws ExecuteException;
}
