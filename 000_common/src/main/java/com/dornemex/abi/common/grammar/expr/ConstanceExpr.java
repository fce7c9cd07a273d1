/*
 * Leaf for the TRUE, FALSE and NULL literals, holding a nullable Boolean that execute returns
 * unchanged and encode turns back into its keyword.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

/**
 * 常量 TRUE、FALSE 与 NULL。NULL的值为null，返回类型未知。
 */
public class ConstanceExpr extends AbstractExpr {

	private final Boolean _value;

	public ConstanceExpr(Boolean value) {
		_value = value;
	}

	@Override
	public Object execute(IExecuteContext ctx) {
		return _value;
	}

	@Override
	public int getReturnDataType() {
		// TRUE or FALSE reports 6 (boolean), while NULL reports 0, the unknown code, so it is not
		// tied to one type.
		return _value == null ? 0 : 6;
	}

	@Override
	public String encode() {
		return _value == null ? "NULL" : (_value ? "TRUE" : "FALSE");
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
