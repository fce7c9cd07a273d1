/*
 * Numeric literal leaf that always reports type 2 and returns its BigDecimal unchanged.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

import java.math.BigDecimal;

/**
 * 数字常量，值为BigDecimal。
 */
public class NumberExpr extends AbstractExpr {

	private final BigDecimal _value;

	public NumberExpr(BigDecimal value) {
		_value = value;
	}

	@Override
	public Object execute(IExecuteContext ctx) {
		return _value;
	}

	@Override
	public int getReturnDataType() {
		return 2;
	}

	@Override
	public String encode() {
		// toPlainString avoids exponent notation and keeps the scale, so 1E+3 encodes as 1000 and
		// 1.50 stays 1.50; encode requires a non-null value.
		return _value.toPlainString();
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
