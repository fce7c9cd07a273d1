/*
 * Turns a ParserException into a user message. The exception code selects a resource key and a
 * default text, the context's LanManager translates the key, and the 1-based character position is
 * appended.
 */
package com.dornemex.abi.common.grammar.i18n;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.i18n.II18nContext;

/**
 * 公式解析错误的提示信息。
 */
public class ErrorMessage {

	/**
	 * The same bundle path as Messages.ProjectName.ABI_CORE.
	 */
	private static final String RESOURCES_PATH = "resources/qing-core";

	private ErrorMessage() {
	}

	/**
	 * 按错误码给出本地化的提示，并附上出错位置（从1开始），如 "函数不存在 (3)"。
	 */
	public static String encodeParserException(ParserException ex, II18nContext i18nCtx) {
		String key;
		String defaultMessage;
		// Codes not listed below fall through to the generic formula-error key.
		switch (ex.getCode()) {
			case ParserException.UNKNOWN_CHAR:
				key = "formulaUnknownChar";
				defaultMessage = "无法识别的字符";
				break;
			case ParserException.UNCLOSED_STRING:
				key = "formulaUnclosedString";
				defaultMessage = "字符串缺少结束引号";
				break;
			case ParserException.UNCLOSED_REF:
				key = "formulaUnclosedRef";
				defaultMessage = "字段引用缺少结束括号";
				break;
			case ParserException.MISSING_RIGHT_PARENTHESIS:
				key = "formulaMissingRightParenthesis";
				defaultMessage = "缺少右括号";
				break;
			case ParserException.UNEXPECTED_END:
				key = "formulaUnexpectedEnd";
				defaultMessage = "公式不完整";
				break;
			case ParserException.FUNCTION_NOT_FOUND:
				key = "formulaFunctionNotExists";
				defaultMessage = "函数不存在";
				break;
			case ParserException.UNMATCHED_PARAM_COUNT:
				key = "formulaParamCountUnmatched";
				defaultMessage = "函数参数个数不正确";
				break;
			case ParserException.UNMATCHED_DATA_TYPE:
				key = "formulaDataTypeUnmatched";
				defaultMessage = "数据类型不匹配";
				break;
			case ParserException.UNEXPECTED_TOKEN:
				key = "formulaUnexpectedToken";
				defaultMessage = "语法错误";
				break;
			case ParserException.EMPTY_FORMULA:
				key = "formulaEmpty";
				defaultMessage = "公式为空";
				break;
			case ParserException.REF_NOT_FOUND:
				key = "formulaFieldNotExists";
				defaultMessage = "字段不存在";
				break;
			case ParserException.REF_INVALID:
				key = "formulaFieldIncorrect";
				defaultMessage = "字段不正确";
				break;
			case ParserException.VARIANT_UNSUPPORTED:
				key = "formulaVariantUnsupported";
				defaultMessage = "不支持的变量";
				break;
			default:
				key = "formulaSyntaxError";
				defaultMessage = "公式错误";
				break;
		}
		String message = defaultMessage;
		// Without a context or a LanManager, the default text is used as is; LanManager also falls
		// back to it when the bundle or the key is missing.
		if (i18nCtx != null && i18nCtx.getLanManager() != null) {
			message = i18nCtx.getLanManager().getLangMessage(key, RESOURCES_PATH, defaultMessage);
		}
		// getCharacterIndex is 0-based, so an error at index 2 is shown as (3).
		return message + " (" + (ex.getCharacterIndex() + 1) + ")";
	}
}
