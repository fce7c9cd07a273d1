/*
 * Fills a FunctionProvider with the built-in functions. registerCommon runs each category in turn:
 * string, date, logic, math and type conversion through the helpers inherited from the base
 * register, then the aggregation functions and finally the dimension function. SqlFunctionProvider
 * calls registerCommon once to build its shared table.
 */
package com.dornemex.abi.query.common.func.registry;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.funcimpl.AbstractFunctionRegister;
import com.dornemex.abi.query.api.common.exp.func.AggregationFunctionExpr;
import com.dornemex.abi.query.api.common.exp.func.DimFunctionExpr;

class FunctionRegister extends AbstractFunctionRegister {
	// 注册常用函数
	public static void registerCommon(FunctionProvider funProvider) {
		registAboutString(funProvider);
		registAboutDate(funProvider);
		registAboutLogic(funProvider);
		registAboutMath(funProvider);
		registAboutConvertType(funProvider);
		registerAggregationFunction(funProvider);
		registerCustomFunction(funProvider);
	}

	private static void registerCustomFunction(FunctionProvider funProvider) {
		funProvider.regist(new DimFunctionExpr());
	}

	/**
	 * Registers one instance for each of the eight aggregation kinds. The method is public, so it
	 * can be called without the other categories.
	 */
	public static void registerAggregationFunction(FunctionProvider funProvider) {
		funProvider.regist(new AggregationFunctionExpr.SUM());
		funProvider.regist(new AggregationFunctionExpr.AVG());
		funProvider.regist(new AggregationFunctionExpr.COUNT());
		funProvider.regist(new AggregationFunctionExpr.COUNTD());
		funProvider.regist(new AggregationFunctionExpr.MAX());
		funProvider.regist(new AggregationFunctionExpr.MEDIAN());
		funProvider.regist(new AggregationFunctionExpr.MIN());
		funProvider.regist(new AggregationFunctionExpr.PROPERTIES());
	}
}
