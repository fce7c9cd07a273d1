/*
 * Leaf for bare identifiers: execute asks the context for the value by handing over the node, and
 * encode writes the name without the brackets that field references use.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

/**
 * 变量：公式中不带括号的标识符（如 VALUE、ROW_NUM），值由执行上下文提供。
 */
public class VariantExpr extends AbstractExpr {

	private final String _name;
	/**
	 * Stays 0 (unknown) until setReturnDataType is called, so type checks before that call see an
	 * untyped value.
	 */
	private int _returnDataType;

	public VariantExpr(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	@Override
	public int getReturnDataType() {
		return _returnDataType;
	}

	public void setReturnDataType(int returnDataType) {
		_returnDataType = returnDataType;
	}

	@Override
	public Object execute(IExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	@Override
	public String encode() {
		return _name;
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
