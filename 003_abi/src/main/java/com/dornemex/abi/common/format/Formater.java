/*
 * Turns a value into display text using one format string. Null gives an empty string, calendars
 * and dates go through a token-by-token date pattern walk, numbers go to a lazily built
 * NumberFormater, and anything else uses toString. The date and number paths share the format
 * string and the locale, so setting either one drops the cached number formatter. The locale comes
 * from the i18n context's language manager when one is present, else from the JVM default.
 */
package com.dornemex.abi.common.format;

import com.dornemex.abi.common.i18n.II18nContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 通用格式化：数字按数字格式串（见 {@link NumberFormater}），日期按日期格式串
 * （SimpleDateFormat 语法，另支持 q 表示季度、单引号内为原文）。
 */
public class Formater {

	/** 日期部分的位标志，与 PartValue.constraintFormating 一致 */
	private static final int PART_YEAR = 1;
	private static final int PART_QUARTER = 2;
	private static final int PART_MONTH = 4;
	private static final int PART_DAY = 8;

	private String _formatString;
	private II18nContext _i18nContext;
	/**
	 * Built on the first numeric format and cleared by both setters, so it never keeps a stale
	 * pattern or locale.
	 */
	private NumberFormater _numberFormater;

	public Formater() {
	}

	public Formater(String formatString) {
		setFormatString(formatString);
	}

	public void setFormatString(String formatString) {
		_formatString = formatString;
		_numberFormater = null;
	}

	public void setI18nContext(II18nContext i18nContext) {
		_i18nContext = i18nContext;
		_numberFormater = null;
	}

	public String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Calendar) {
			return format((Calendar) value, 0);
		}
		if (value instanceof Date) {
			// A Date is read in the JVM's default time zone, since Calendar.getInstance() uses it.
			Calendar c = Calendar.getInstance();
			c.setTime((Date) value);
			return format(c, 0);
		}
		if (value instanceof BigDecimal) {
			return getNumberFormater().format((BigDecimal) value);
		}
		if (value instanceof Number) {
			// Going through toString keeps the decimal text, so a Double 0.1 becomes exactly 0.1;
			// NaN or an infinite double makes the BigDecimal constructor throw
			// NumberFormatException.
			return getNumberFormater().format(new BigDecimal(value.toString()));
		}
		return value.toString();
	}

	/**
	 * @param formatingPart 只输出的日期部分（年1、季2、月4、日8之和），0表示按格式串全部输出
	 */
	public String format(Calendar value, int formatingPart) {
		if (value == null) {
			return "";
		}
		if (_formatString == null || _formatString.length() == 0) {
			return new SimpleDateFormat("yyyy-MM-dd", getLocale()).format(value.getTime());
		}
		StringBuilder sb = new StringBuilder();
		String f = _formatString;
		int i = 0;
		while (i < f.length()) {
			char ch = f.charAt(i);
			if (ch == '\'') {
				int end = f.indexOf('\'', i + 1);
				if (end < 0) {
					end = f.length();
				}
				// Two quotes in a row give one literal quote, and an unclosed quote copies the
				// rest of the pattern.
				if (end == i + 1) {
					sb.append('\'');
				} else {
					sb.append(f, i + 1, end);
				}
				i = end + 1;
			} else if (Character.isLetter(ch)) {
				// A run of one letter forms one token, so "yyyy-MM" yields the tokens yyyy and MM,
				// while '-' is copied as it stands.
				int j = i;
				while (j < f.length() && f.charAt(j) == ch) {
					j++;
				}
				String token = f.substring(i, j);
				if (isPartIncluded(ch, formatingPart)) {
					if (ch == 'q' || ch == 'Q') {
						// MONTH is zero-based, so August (7) gives 7 / 3 + 1 = 3.
						int quarter = value.get(Calendar.MONTH) / 3 + 1;
						sb.append(quarter);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat(token, getLocale());
						// Each token is formatted in the calendar's own zone, not the formatter's
						// default.
						sdf.setTimeZone(value.getTimeZone());
						sb.append(sdf.format(value.getTime()));
					}
				}
				i = j;
			} else {
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * The mask filters only y, q, Q, M and d; other letters and all literals always print. For
	 * example, mask 5 (year plus month) on "yyyy'Q'q-MM" gives the year, "Q", "-" and the month,
	 * with the quarter dropped.
	 */
	private static boolean isPartIncluded(char token, int formatingPart) {
		if (formatingPart == 0) {
			return true;
		}
		switch (token) {
		case 'y':
			return (formatingPart & PART_YEAR) != 0;
		case 'q':
		case 'Q':
			return (formatingPart & PART_QUARTER) != 0;
		case 'M':
			return (formatingPart & PART_MONTH) != 0;
		case 'd':
			return (formatingPart & PART_DAY) != 0;
		default:
			return true;
		}
	}

	private NumberFormater getNumberFormater() {
		if (_numberFormater == null) {
			_numberFormater = new NumberFormater();
			_numberFormater.setFormatString(_formatString);
			_numberFormater.setLocale(getLocale());
		}
		return _numberFormater;
	}

	private Locale getLocale() {
		if (_i18nContext != null && _i18nContext.getLanManager() != null
				&& _i18nContext.getLanManager().getLocale() != null) {
			return _i18nContext.getLanManager().getLocale();
		}
		return Locale.getDefault();
	}
}
