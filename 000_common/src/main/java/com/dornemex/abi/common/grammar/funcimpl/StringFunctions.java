/*
 * Implements the text functions of the formula language. Each reads its arguments through the
 * shared getters and returns a String, or a BigDecimal for positions and lengths. Positions given
 * by the user are 1-based, and they and the counts are clamped into the text before substring is
 * called, so counts past either end shorten or empty the result. FIND and SEARCH share one body
 * and differ only in the isCaseSensitive hook.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * 字符串函数。位置从1开始计数，任一必需参数为空时结果为空。
 */
class StringFunctions {

	private StringFunctions() {
	}

	/** FIND(查找文本, 被查找文本[, 起始位置])：区分大小写，找不到为0 */
	static class FIND extends AbstractBuiltinFunction {
		FIND() {
			this("FIND");
		}

		FIND(String name) {
			// Takes two or three arguments, the third being the optional start position.
			super(name, 2, new int[] { 1, 1 }, new int[] { 1, 1, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String find = getStringValue(getParams()[0], ctx);
			String within = getStringValue(getParams()[1], ctx);
			if (find == null || within == null) {
				return null;
			}
			// A start below 1 is treated as 1. For example, FIND("b", "abcb", 3) searches from
			// index 2, finds index 3 and returns 4.
			int start = getParams().length > 2 ? getIntValue(getParams()[2], ctx) : 1;
			// Both texts are lower-cased with Locale.ROOT, so the comparison does not depend on
			// the server locale.
			if (!isCaseSensitive()) {
				find = find.toLowerCase(Locale.ROOT);
				within = within.toLowerCase(Locale.ROOT);
			}
			int idx = within.indexOf(find, Math.max(start, 1) - 1);
			// indexOf gives -1 when nothing is found, so adding 1 produces the 0 result.
			return BigDecimal.valueOf(idx + 1L);
		}

		/**
		 * A hook for subclasses; SEARCH overrides it to ignore case.
		 */
		protected boolean isCaseSensitive() {
			return true;
		}
	}

	/** SEARCH：同FIND，不区分大小写 */
	static class SEARCH extends FIND {
		SEARCH() {
			super("SEARCH");
		}

		@Override
		protected boolean isCaseSensitive() {
			return false;
		}
	}

	static class LEFT extends AbstractBuiltinFunction {
		LEFT() {
			super("LEFT", 1, new int[] { 1, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			BigDecimal n = getNullableNumber(getParams()[1], ctx);
			if (text == null || n == null) {
				return null;
			}
			// The count is clamped to the range 0 to length: LEFT("abc", 5) gives "abc" and a
			// negative count gives "". intValue drops any fraction, so 1.9 takes one character.
			return text.substring(0, Math.max(0, Math.min(text.length(), n.intValue())));
		}
	}

	static class RIGHT extends AbstractBuiltinFunction {
		RIGHT() {
			super("RIGHT", 1, new int[] { 1, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			BigDecimal n = getNullableNumber(getParams()[1], ctx);
			if (text == null || n == null) {
				return null;
			}
			// For example, RIGHT("abcde", 2) gives a count of 2 and calls substring(3), which
			// returns "de".
			int count = Math.max(0, Math.min(text.length(), n.intValue()));
			return text.substring(text.length() - count);
		}
	}

	/** MID(文本, 起始位置, 个数) */
	static class MID extends AbstractBuiltinFunction {
		MID() {
			super("MID", 1, new int[] { 1, 2, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			BigDecimal start = getNullableNumber(getParams()[1], ctx);
			BigDecimal count = getNullableNumber(getParams()[2], ctx);
			if (text == null || start == null || count == null) {
				return null;
			}
			// The start is 1-based and raised to 1 if it is smaller. For example, MID("abcdef", 2,
			// 3) gives from 1 and end 4, which returns "bcd".
			int from = Math.max(1, start.intValue()) - 1;
			// A start past the end or a count of zero or less gives an empty text rather than
			// null.
			if (from >= text.length() || count.intValue() <= 0) {
				return "";
			}
			return text.substring(from, Math.min(text.length(), from + count.intValue()));
		}
	}

	static class LEN extends AbstractBuiltinFunction {
		LEN() {
			super("LEN", 2, new int[] { 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			return text == null ? null : BigDecimal.valueOf(text.length());
		}
	}

	static class LOWER extends AbstractBuiltinFunction {
		LOWER() {
			super("LOWER", 1, new int[] { 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			return text == null ? null : text.toLowerCase(Locale.ROOT);
		}
	}

	static class UPPER extends AbstractBuiltinFunction {
		UPPER() {
			super("UPPER", 1, new int[] { 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			return text == null ? null : text.toUpperCase(Locale.ROOT);
		}
	}

	static class TRIM extends AbstractBuiltinFunction {
		TRIM() {
			super("TRIM", 1, new int[] { 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			return text == null ? null : text.trim();
		}
	}

	/** REPLACE(原文本, 起始位置, 个数, 新文本)：按位置替换 */
	static class REPLACE extends AbstractBuiltinFunction {
		REPLACE() {
			super("REPLACE", 1, new int[] { 1, 2, 2, 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			BigDecimal start = getNullableNumber(getParams()[1], ctx);
			BigDecimal count = getNullableNumber(getParams()[2], ctx);
			// The new text may be null; in that case nothing is inserted.
			String newText = getStringValue(getParams()[3], ctx);
			if (text == null || start == null || count == null) {
				return null;
			}
			// Both bounds are clamped to the text. For example, REPLACE("abcdef", 2, 3, "X") gives
			// from 1 and to 4, which returns "aXef".
			int from = Math.min(text.length(), Math.max(1, start.intValue()) - 1);
			int to = Math.min(text.length(), from + Math.max(0, count.intValue()));
			return text.substring(0, from) + (newText == null ? "" : newText) + text.substring(to);
		}
	}

	/** SUBSTITUTE(文本, 旧文本, 新文本[, 第几处])：按内容替换，不给第几处时全部替换 */
	static class SUBSTITUTE extends AbstractBuiltinFunction {
		SUBSTITUTE() {
			super("SUBSTITUTE", 1, new int[] { 1, 1, 1 }, new int[] { 1, 1, 1, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			String oldText = getStringValue(getParams()[1], ctx);
			String newText = getStringValue(getParams()[2], ctx);
			// A null text returns null, but a null or empty old text returns the text unchanged.
			// This keeps an empty pattern out of replace and out of the search loop.
			if (text == null || oldText == null || oldText.isEmpty()) {
				return text;
			}
			newText = newText == null ? "" : newText;
			if (getParams().length < 4) {
				return text.replace(oldText, newText);
			}
			int instance = getIntValue(getParams()[3], ctx);
			int idx = -1;
			// Finds the instance-th occurrence, starting each search one character past the
			// previous match, so matches may overlap: in "aaa", the second "aa" is at index 1.
			for (int i = 0; i < instance; i++) {
				idx = text.indexOf(oldText, idx + 1);
				if (idx < 0) {
					return text;
				}
			}
			// Reached when instance is 0 or negative, because the loop never runs and idx stays
			// -1.
			if (idx < 0) {
				return text;
			}
			return text.substring(0, idx) + newText + text.substring(idx + oldText.length());
		}
	}

	/** REPT(文本, 次数) */
	static class REPT extends AbstractBuiltinFunction {
		REPT() {
			super("REPT", 1, new int[] { 1, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			BigDecimal n = getNullableNumber(getParams()[1], ctx);
			if (text == null || n == null) {
				return null;
			}
			StringBuilder buf = new StringBuilder();
			// A count of zero or less gives an empty text; any fraction in the count is dropped by
			// intValue.
			for (int i = 0; i < n.intValue(); i++) {
				buf.append(text);
			}
			return buf.toString();
		}
	}

	/** SPLIT(文本, 分隔符, 第几段)：段从1开始，超出范围为空串 */
	static class SPLIT extends AbstractBuiltinFunction {
		SPLIT() {
			super("SPLIT", 1, new int[] { 1, 1, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			String text = getStringValue(getParams()[0], ctx);
			String delimiter = getStringValue(getParams()[1], ctx);
			BigDecimal index = getNullableNumber(getParams()[2], ctx);
			if (text == null || delimiter == null || index == null) {
				return null;
			}
			// Walks past n - 1 delimiters, then cuts up to the next one. For example,
			// SPLIT("a,b,c", ",", 2) moves from to 2 and returns "b".
			int n = index.intValue();
			int from = 0;
			for (int i = 1; i < n; i++) {
				// An empty delimiter never matches, so only segment 1, the whole text, exists.
				int idx = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, from);
				if (idx < 0) {
					return "";
				}
				from = idx + delimiter.length();
			}
			// Indices below 1 skip the loop and end here.
			if (n < 1) {
				return "";
			}
			int end = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, from);
			return end < 0 ? text.substring(from) : text.substring(from, end);
		}
	}
}
