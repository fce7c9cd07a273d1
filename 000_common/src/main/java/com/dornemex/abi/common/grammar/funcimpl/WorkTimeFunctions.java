/*
 * Defines an abstract base, AbstractWorkTimeFunction, whose type alone marks a function as
 * depending on the work calendar; it adds no behaviour to AbstractFunctionExpr.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;

/**
 * 工作时间类函数。这类函数依赖工作日历，不能下推到数据库计算。
 */
public class WorkTimeFunctions {

	private WorkTimeFunctions() {
	}

	/**
	 * 工作时间类函数的基类，查询下推时据此识别。
	 */
	public abstract static class AbstractWorkTimeFunction extends AbstractFunctionExpr {
		protected AbstractWorkTimeFunction(String name) {
			super(name);
		}
	}
}
