package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * PARAM(参数名[, 默认值])：取模型参数的值，无值时取默认值。取值由执行上下文按参数表完成。
 */
public class Param extends AbstractFunctionExpr {

	public Param() {
		super("PARAM");
	}

	@Override
	protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
		checkSubExprsCommonImpl(subExprs, new int[] { 1 }, new int[] { 1, 1 });
	}

	@Override
	public int getReturnDataType() {
		return 1;
	}

	@Override
	public Object execute(IExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	public IExpr getParameterNameExpr() {
		return getParams()[0];
	}

	public boolean hasDefaultValue() {
		return getParams().length > 1;
	}

	public IExpr getDefaultValueExpr() {
		return hasDefaultValue() ? getParams()[1] : null;
	}
}
