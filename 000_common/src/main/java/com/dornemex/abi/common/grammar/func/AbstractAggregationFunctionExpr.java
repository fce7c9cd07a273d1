/*
 * Base for aggregate functions whose default check demands exactly one argument compatible with
 * type 2 (number) and reports a count or type error otherwise; the result is always reported as a
 * number.
 */
package com.dornemex.abi.common.grammar.func;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 聚合函数的基类。缺省只接受一个数字参数，结果为数字。
 */
public abstract class AbstractAggregationFunctionExpr extends AbstractFunctionExpr {

	protected AbstractAggregationFunctionExpr(String name) {
		super(name);
	}

	@Override
	protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
		if (subExprs.length != 1) {
			throw exUnmatchedParamCount(this);
		}
		if (!isDataTypeCompatible(2, subExprs[0].getReturnDataType())) {
			throw exUnmatchedDataType(subExprs[0]);
		}
	}

	@Override
	public int getReturnDataType() {
		return 2;
	}
}
