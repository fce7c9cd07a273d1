/*
 * Turns an expression into a T, alone or with its parent expression, and also serves as an
 * execution context.
 */
package com.dornemex.abi.query.api.common.exp.format;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 表达式格式化器
 * 表达式格式化器抽象接口，此接口允许功能扩展
 */
public interface ExpressionFormatter<T> extends IExecuteContext {

    T format(IExpr exp) throws ExecuteException;

    T format(IExpr exp, IExpr pExp) throws ExecuteException;
}
