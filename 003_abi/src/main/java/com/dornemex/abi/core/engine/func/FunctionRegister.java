/*
 * Fills a FunctionProvider with every built-in function: the seven aggregations, the two
 * increase-rate period functions, the running sum, the total function and the parameter function.
 * The groups are registered in a fixed order, and each call creates new instances, so registration
 * has no shared state.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.FunctionProvider;

/**
 * 引擎内置函数注册器。
 */
public class FunctionRegister {
	
	/**
	 * Private so the class is only used through its static method.
	 */
	private FunctionRegister() {
	}
	
	/**
	 * Calling this twice hands the provider a second set of new instances; what that does is up to
	 * FunctionProvider.
	 */
	public static void regist(FunctionProvider functionProvider) {
		registAboutAggregation(functionProvider);
		registAboutPeriod(functionProvider);
		registAboutTotal(functionProvider);
		registAboutParameter(functionProvider);
	}

	private static void registAboutAggregation(FunctionProvider functionProvider) {
		functionProvider.regist(new AggregationFunctions.SUM());
		functionProvider.regist(new AggregationFunctions.AVG());
		functionProvider.regist(new AggregationFunctions.COUNT());
		functionProvider.regist(new AggregationFunctions.COUNTD());
		functionProvider.regist(new AggregationFunctions.MAX());
		functionProvider.regist(new AggregationFunctions.MIN());
		functionProvider.regist(new AggregationFunctions.MEDIAN());
	}

	private static void registAboutPeriod(FunctionProvider functionProvider) {
		functionProvider.regist(new IncreaseRateFunctions.LastPeriod());
		functionProvider.regist(new IncreaseRateFunctions.SamePeriodLastYear());
		functionProvider.regist(new RunningSum());
	}

	private static void registAboutTotal(FunctionProvider functionProvider) {
		functionProvider.regist(new Total());
	}

	private static void registAboutParameter(FunctionProvider functionProvider) {
		functionProvider.regist(new Param());
	}

}
