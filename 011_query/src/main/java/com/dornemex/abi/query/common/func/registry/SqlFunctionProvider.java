/*
 * Looks up functions for SQL queries in one static table of common functions. A name that is not
 * found there gets a custom function expression instead of null.
 */
package com.dornemex.abi.query.common.func.registry;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.query.common.func.CustomFunctionExpr;

/**
 * SQL方言的函数注册提供类
 */
public class SqlFunctionProvider extends FunctionProvider {
	/**
	 * Shared by every instance and filled once, when the class is initialized.
	 */
	private static final FunctionProvider COMMON = new FunctionProvider();

	static {
		FunctionRegister.registerCommon(COMMON);
	}

	/**
	 * 根据函数名查找函数表达式。如果找不到，将自定义一个函数表达式。
	 * 
	 * @param functionName
	 *            函数名称
	 * @return 函数表达式
	 */
	@Override
	public AbstractFunctionExpr search(String functionName) {
		AbstractFunctionExpr expr = COMMON.search(functionName);
		// A miss builds a new expression on every call, while a hit returns the same registered
		// instance each time.
		if (expr == null) {
			return new CustomFunctionExpr(functionName);
		} else {
			return expr;
		}
	}
}
