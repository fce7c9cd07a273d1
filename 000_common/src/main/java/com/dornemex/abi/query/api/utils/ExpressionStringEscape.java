/*
 * Doubles every single quote, so a value can sit inside a single-quoted formula string literal.
 */
package com.dornemex.abi.query.api.utils;

/**
 * 公式字符串字面量的转义：公式中以两个单引号表示一个单引号，如 O'Brien 写作 'O''Brien'。
 */
public final class ExpressionStringEscape {

	private ExpressionStringEscape() {
	}

	/**
	 * 转义后的文本可直接放在一对单引号之间；null 视为空串。
	 */
	public static String escapeStringLiteralForExpression(String value) {
		if (value == null) {
			return "";
		}
		// For example, it's becomes it''s; the caller adds the surrounding quotes.
		return value.replace("'", "''");
	}
}
