/*
 * Declares the dim function node. Its arguments are checked with the grammar's common rule against
 * {1, 1}, its declared return code is 2, and executing it yields null, so no value is computed
 * locally.
 */
package com.dornemex.abi.query.api.common.exp.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 获取维度属性
 */
public class DimFunctionExpr extends AbstractFunctionExpr {

    public DimFunctionExpr() {
        super("dim");
    }

    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
        super.checkSubExprsCommonImpl(subExprs, new int[]{1, 1});
    }

    @Override
    public int getReturnDataType() {
        return 2;
    }

    @Override
    public Object execute(IExecuteContext ctx) throws ExecuteException {
        return null;
    }
}
