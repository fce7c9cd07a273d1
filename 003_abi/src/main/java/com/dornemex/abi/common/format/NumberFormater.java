/*
 * Formats BigDecimal values with a DecimalFormat built lazily from the pattern and the locale's
 * symbols, and rebuilt after either one changes.
 */
package com.dornemex.abi.common.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 按格式串（DecimalFormat 语法，如 "#,##0.00"、"0.0%"）格式化数字；没有或无效的格式串输出原值。
 */
public class NumberFormater {

	private String _formatString;
	private DecimalFormat _format;
	private Locale _locale = Locale.getDefault();

	public void setFormatString(String formatString) {
		_formatString = formatString;
		_format = null;
	}

	public String getFormatString() {
		return _formatString;
	}

	void setLocale(Locale locale) {
		_locale = locale == null ? Locale.getDefault() : locale;
		_format = null;
	}

	public String format(BigDecimal value) {
		if (value == null) {
			return "";
		}
		DecimalFormat format = getFormat();
		if (format == null) {
			// With no usable pattern, toPlainString shows the value without an exponent, so 1E+3
			// prints as 1000.
			return value.toPlainString();
		}
		return format.format(value);
	}

	private DecimalFormat getFormat() {
		if (_format == null && _formatString != null && _formatString.length() > 0) {
			try {
				// An invalid pattern leaves the cache null, so every call tries it again and falls
				// back to the plain value.
				_format = new DecimalFormat(_formatString, DecimalFormatSymbols.getInstance(_locale));
				_format.setParseBigDecimal(true);
			} catch (IllegalArgumentException ex) {
				_format = null;
			}
		}
		return _format;
	}
}
