/*
 * String literal leaf that returns its text at execution, always reports type 1, and remembers
 * which quote character it was written with.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;
import com.dornemex.abi.common.grammar.exception.ExecuteException;

/**
 * 字符串常量，公式中以单引号或双引号括起，引号本身以两个引号表示。
 */
public class StringExpr extends AbstractExpr {

	private final String _value;
	private final boolean _doubleQuoted;

	public StringExpr(String value, boolean doubleQuoted) {
		_value = value;
		_doubleQuoted = doubleQuoted;
	}

	@Override
	public Object execute(IExecuteContext ctx) {
		return _value;
	}

	@Override
	public int getReturnDataType() {
		return 1;
	}

	@Override
	public String encode() {
		String quote = _doubleQuoted ? "\"" : "'";
		// Only the chosen quote is doubled: It's with single quotes encodes as 'It''s', while the
		// same text with double quotes stays "It's".
		return quote + _value.replace(quote, quote + quote) + quote;
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
