/*
 * Base for functions computed against totals; it only passes the function name up.
 */
package com.dornemex.abi.common.grammar.func;

import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;

/**
 * 含合计值计算函数的基类，如占比中的合计。第一个参数须为聚合运算，由FormulaChecker检查。
 */
public abstract class AbstractWithTotalFunctionExpr extends AbstractFunctionExpr {

	protected AbstractWithTotalFunctionExpr(String name) {
		super(name);
	}
}
