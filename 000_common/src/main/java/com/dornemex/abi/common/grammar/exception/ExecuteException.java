/*
 * Execution error carrying a numeric code and the failing expression, whose encoded text is
 * appended to the message when present, e.g. "Formula executing error 2: a / b".
 */
package com.dornemex.abi.common.grammar.exception;

import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 公式执行异常：带错误码与出错的表达式。
 */
public class ExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 数据类型不正确 */
	public static final int DATA_TYPE_ERROR = 1;
	/** 参数值不合法 */
	public static final int ILLEGAL_ARGUMENT = 2;
	/** 字段不存在 */
	public static final int REF_NOT_FOUND = 11;

	private final int _code;
	/**
	 * Transient, so after serialization only the code and message remain and getExpr returns null.
	 */
	private final transient IExpr _expr;

	public ExecuteException(int code, IExpr expr) {
		super("Formula executing error " + code + (expr == null ? "" : ": " + expr.encode()));
		_code = code;
		_expr = expr;
	}

	public ExecuteException(int code, IExpr expr, Throwable cause) {
		this(code, expr);
		initCause(cause);
	}

	public int getCode() {
		return _code;
	}

	public IExpr getExpr() {
		return _expr;
	}
}
