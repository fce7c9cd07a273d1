/*
 * Parse error carrying a numeric code and the formula index where it was detected, both also
 * written into the message as "Formula parsing error <code> at <index>".
 */
package com.dornemex.abi.common.grammar.exception;

/**
 * 公式解析异常：带错误码与公式中出错字符的位置。
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 无法识别的字符 */
	public static final int UNKNOWN_CHAR = 1;
	/** 字符串未结束 */
	public static final int UNCLOSED_STRING = 2;
	/** 字段引用未结束 */
	public static final int UNCLOSED_REF = 3;
	/** 缺少右括号 */
	public static final int MISSING_RIGHT_PARENTHESIS = 4;
	/** 公式意外结束 */
	public static final int UNEXPECTED_END = 5;
	/** 函数不存在 */
	public static final int FUNCTION_NOT_FOUND = 6;
	/** 函数参数个数不匹配 */
	public static final int UNMATCHED_PARAM_COUNT = 7;
	/** 数据类型不匹配 */
	public static final int UNMATCHED_DATA_TYPE = 8;
	/** 多余的内容 */
	public static final int UNEXPECTED_TOKEN = 9;
	/** 公式为空 */
	public static final int EMPTY_FORMULA = 10;
	/** 字段不存在 */
	public static final int REF_NOT_FOUND = 11;
	/** 字段不正确 */
	public static final int REF_INVALID = 12;
	/** 不支持的变量 */
	public static final int VARIANT_UNSUPPORTED = 17;

	private final int _code;
	/**
	 * In function argument checks this comes from a node's recorded position, so it is -1 when a
	 * function instance was created without a position.
	 */
	private final int _charIndex;

	public ParserException(int code, int charIndex) {
		super("Formula parsing error " + code + " at " + charIndex);
		_code = code;
		_charIndex = charIndex;
	}

	/**
	 * The parser raises the syntax codes itself; UNMATCHED_PARAM_COUNT and UNMATCHED_DATA_TYPE
	 * come from function argument checks during createInstance.
	 */
	public int getCode() {
		return _code;
	}

	/**
	 * 出错字符在公式中的位置（从0开始）。
	 */
	public int getCharacterIndex() {
		return _charIndex;
	}
}
