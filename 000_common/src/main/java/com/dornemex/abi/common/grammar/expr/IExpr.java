/*
 * Contract for every formula tree node: evaluate against a context, report a type code, rebuild
 * the formula text, and dispatch to the matching visitor overload through accept so visitors can
 * tell node kinds apart.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

/**
 * 公式表达式树的节点。
 * <p>
 * 返回数据类型的编码：0 未知（任意），1 字符串，2 数字，3 日期时间，4 日期，5 时间，6 布尔。
 * </p>
 */
public interface IExpr {

	/**
	 * 在上下文中求值。数字为BigDecimal，日期为Calendar，布尔为Boolean。
	 */
	Object execute(IExecuteContext ctx) throws ExecuteException;

	int getReturnDataType();

	/**
	 * 还原为公式文本。
	 */
	String encode();

	/**
	 * 表达式在公式文本中的起始位置，不是解析得来的为-1。
	 */
	int getCharIndexAtFormula();

	<R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException;
}
