/*
 * Unary minus node with a single child: execute evaluates the child, converts it with
 * ValueUtil.toNumber and negates it, so a text child such as "3" gives -3 and a null or blank
 * value stays null.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

import java.math.BigDecimal;

/**
 * 取负：-x。空值取负仍为空。
 */
public class NegativeExpr extends AbstractOpExpr {

	public NegativeExpr(IExpr subExpr) {
		setSubExprs(new IExpr[] { subExpr });
	}

	@Override
	public Object execute(IExecuteContext ctx) throws ExecuteException {
		BigDecimal value = ValueUtil.toNumber(getSubExprs()[0].execute(ctx), getSubExprs()[0]);
		return value == null ? null : value.negate();
	}

	@Override
	public int getReturnDataType() {
		return 2;
	}

	@Override
	public String encode() {
		IExpr sub = getSubExprs()[0];
		String text = sub.encode();
		// Children that are binary operators get parentheses so the text reads -(a+b) rather than
		// -a+b.
		return sub instanceof AbstractDulisticOpExpr ? "-(" + text + ")" : "-" + text;
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
