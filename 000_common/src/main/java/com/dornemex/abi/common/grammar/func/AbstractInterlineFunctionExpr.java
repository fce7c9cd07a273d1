/*
 * Base for cross-row functions; it adds nothing beyond passing the function name up.
 */
package com.dornemex.abi.common.grammar.func;

import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;

/**
 * 跨行（视图）计算函数的基类，如上期值、累计。第一个参数须为聚合运算，由FormulaChecker检查。
 */
public abstract class AbstractInterlineFunctionExpr extends AbstractFunctionExpr {

	protected AbstractInterlineFunctionExpr(String name) {
		super(name);
	}
}
