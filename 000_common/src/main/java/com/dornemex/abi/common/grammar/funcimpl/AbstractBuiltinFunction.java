/*
 * Base for built-in functions that declare a fixed result type and one or more accepted argument
 * signatures. Each int[] lists the type codes of one allowed call: for example, {3} and {3, 1}
 * allow one or two arguments. checkSubExprsCommonImpl matches the actual children against these
 * signatures.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 内置函数的基类：给出返回类型与可接受的参数类型列表。
 */
abstract class AbstractBuiltinFunction extends AbstractFunctionExpr {

	private final int _returnDataType;
	private final int[][] _paramTypesOptions;

	AbstractBuiltinFunction(String name, int returnDataType, int[]... paramTypesOptions) {
		super(name);
		_returnDataType = returnDataType;
		_paramTypesOptions = paramTypesOptions;
	}

	@Override
	protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
		checkSubExprsCommonImpl(subExprs, _paramTypesOptions);
	}

	@Override
	public int getReturnDataType() {
		return _returnDataType;
	}
}
