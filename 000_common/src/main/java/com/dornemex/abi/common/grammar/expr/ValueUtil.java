/*
 * Shared conversions for formula evaluation: nodes pass raw values through toNumber, toStr,
 * toBoolean and toCalendar to get a BigDecimal, text, a Boolean or a Calendar, and null in always
 * gives null out. compare picks a temporal, boolean, numeric or text ordering from the two runtime
 * types.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.exception.ExecuteException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 公式取值的类型转换：数字为BigDecimal，日期为Calendar。
 */
final class ValueUtil {

	/**
	 * toCalendar tries these in order, and each must match the whole trimmed text, so a date-only
	 * text fails the patterns with a time part and is accepted by yyyy-MM-dd.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "HH:mm:ss" };

	private ValueUtil() {
	}

	static BigDecimal toNumber(Object value, IExpr expr) throws ExecuteException {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		// Checked before the generic Number branch, whose longValue would drop the fraction.
		// valueOf goes through the shortest decimal text, so 0.1 stays 0.1, and NaN or infinity
		// becomes null.
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return null;
			}
			return BigDecimal.valueOf(d);
		}
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Calendar) {
			return BigDecimal.valueOf(((Calendar) value).getTimeInMillis());
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		// Any other object is parsed from its trimmed text: blank text gives null, and unparsable
		// text raises DATA_TYPE_ERROR tied to expr.
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new ExecuteException(ExecuteException.DATA_TYPE_ERROR, expr, e);
		}
	}

	static String toStr(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return stripZeros((BigDecimal) value);
		}
		if (value instanceof Calendar) {
			return formatCalendar((Calendar) value);
		}
		if (value instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) value);
			return formatCalendar(c);
		}
		return value.toString();
	}

	static String stripZeros(BigDecimal value) {
		// Zero is handled first so that a zero of any scale prints as 0; otherwise 12.500 gives
		// 12.5 and 1E+3 gives 1000.
		if (value.signum() == 0) {
			return "0";
		}
		return value.stripTrailingZeros().toPlainString();
	}

	private static String formatCalendar(Calendar c) {
		// Milliseconds are ignored, so a calendar at exactly midnight prints without a time part.
		// Formatting in the calendar's own zone keeps the printed fields equal to the calendar's.
		boolean hasTime = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0;
		SimpleDateFormat f = new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}

	static Boolean toBoolean(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String text = value.toString().trim();
		if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(text) || "0".equals(text) || text.isEmpty()) {
			return Boolean.FALSE;
		}
		// Text that is not true/false, 1/0 or blank counts as true.
		return Boolean.TRUE;
	}

	/**
	 * 转换为日期，返回新的Calendar实例，不修改传入的对象。
	 */
	static Calendar toCalendar(Object value, IExpr expr) throws ExecuteException {
		if (value == null) {
			return null;
		}
		// A fresh instance is built so callers may change the result without affecting the source
		// value.
		Calendar c = Calendar.getInstance();
		if (value instanceof Calendar) {
			Calendar src = (Calendar) value;
			c.setTimeZone(src.getTimeZone());
			c.setTimeInMillis(src.getTimeInMillis());
			return c;
		}
		if (value instanceof Date) {
			c.setTime((Date) value);
			return c;
		}
		if (value instanceof Number) {
			c.setTimeInMillis(((Number) value).longValue());
			return c;
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13, so the next
			// pattern is tried; the time-only pattern yields that time on the formatter's default
			// epoch day.
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = f.parse(text, pos);
			// 整个文本都符合格式才算成功
			if (date != null && pos.getIndex() == text.length()) {
				c.setTime(date);
				return c;
			}
		}
		throw new ExecuteException(ExecuteException.DATA_TYPE_ERROR, expr);
	}

	/**
	 * 比较两个值：两者都能视为数字则按数字，都是日期则按时间，否则按字符串。有空值时返回null。
	 */
	static Integer compare(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		}
		// Temporal pairs are checked first. tryNumber keeps Booleans and temporals out of the
		// numeric branch, so mixing them with other kinds falls through to text comparison.
		// Example: "10" against 9 compares as numbers and gives 1, where text order would put "10"
		// first.
		if (isTemporal(left) && isTemporal(right)) {
			return Long.compare(millis(left), millis(right));
		}
		if (left instanceof Boolean && right instanceof Boolean) {
			return ((Boolean) left).compareTo((Boolean) right);
		}
		BigDecimal l = tryNumber(left);
		BigDecimal r = tryNumber(right);
		if (l != null && r != null) {
			return l.compareTo(r);
		}
		return toStr(left).compareTo(toStr(right));
	}

	private static boolean isTemporal(Object value) {
		return value instanceof Calendar || value instanceof Date;
	}

	private static long millis(Object value) {
		return value instanceof Calendar ? ((Calendar) value).getTimeInMillis() : ((Date) value).getTime();
	}

	private static BigDecimal tryNumber(Object value) {
		if (value instanceof Boolean || isTemporal(value)) {
			return null;
		}
		try {
			// A null expr is passed because any conversion error is swallowed here and turned into
			// null.
			return toNumber(value, null);
		} catch (ExecuteException e) {
			return null;
		}
	}
}
