/*
 * Keeps the node's start index in the formula, -1 until the parser stamps it, and makes toString
 * give the encoded formula text.
 */
package com.dornemex.abi.common.grammar.expr;

/**
 * 表达式基类：记录在公式中的位置。
 */
public abstract class AbstractExpr implements IExpr, Cloneable {

	private int _charIndexAtFormula = -1;

	@Override
	public int getCharIndexAtFormula() {
		return _charIndexAtFormula;
	}

	public void setCharIndexAtFormula(int charIndex) {
		_charIndexAtFormula = charIndex;
	}

	@Override
	public String toString() {
		return encode();
	}
}
