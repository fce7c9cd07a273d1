/*
 * Fills a FunctionProvider with the string, date, logic, math and type-conversion functions from
 * AbstractFunctionRegister; FormulaHelper calls regist once, from its static initializer.
 */
package com.dornemex.abi.data.model.designtime.formula;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.funcimpl.AbstractFunctionRegister;

/**
 * 注册设计时公式可用的函数
 */
class FunctionRegister extends AbstractFunctionRegister {
	
	public static void regist(final FunctionProvider functionProvider) {
		registAboutString(functionProvider);
		registAboutDate(functionProvider);
		registAboutLogic(functionProvider);
		registAboutMath(functionProvider);
		registAboutConvertType(functionProvider);
	}
}
