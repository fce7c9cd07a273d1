/*
 * Looks up functions in the instance's own registrations first, then in one common provider shared
 * by every instance, so a locally registered name shadows a common one.
 */
package com.dornemex.abi.core.model.parser;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.core.flattening.common.func.FunctionRegister;

/**
 * 函数列表，自身找不到的函数再到公共函数中查找
 */
class SharedFunctionProvider extends FunctionProvider {

	private static final FunctionProvider COMMON = new FunctionProvider();
	static {
		FunctionRegister.registCommon(COMMON);
	}
	
	@Override
	public AbstractFunctionExpr search(String functionName) {
		AbstractFunctionExpr expr = super.search(functionName);
		if (expr == null) {
			expr = COMMON.search(functionName);
		}
		return expr;
	}
}
