/*
 * Base for tree nodes that own child expressions. The child array is never null and is shared with
 * callers rather than copied. Visitors reach every subclass through visitOpExpr unless that
 * subclass overrides accept.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

/**
 * 带子表达式的运算：二元运算、取负与函数。
 */
public abstract class AbstractOpExpr extends AbstractExpr {

	private IExpr[] _subExprs = new IExpr[0];

	/**
	 * 返回子表达式数组本身（不是复制），修改其元素即替换子表达式。
	 */
	public IExpr[] getSubExprs() {
		return _subExprs;
	}

	protected void setSubExprs(IExpr[] subExprs) {
		_subExprs = subExprs == null ? new IExpr[0] : subExprs;
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visitOpExpr(this, context);
	}
}
