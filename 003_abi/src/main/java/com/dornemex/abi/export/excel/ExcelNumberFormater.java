/*
 * Turns a DecimalFormat-style pattern into a format string for an Excel cell, working out per
 * value whether the fractional part can be dropped; the raw value itself is always written with
 * the fixed base pattern.
 */
package com.dornemex.abi.export.excel;

/**
 * 数字格式串（DecimalFormat 语法，如 "#,##0.00"、"0.0%"）到 Excel 单元格格式的转换。
 * 导出时字段先按基础格式串输出可被 Double.parseDouble 读回的原值，Excel 再按单元格格式显示。
 */
public class ExcelNumberFormater {

	/** 保留至多15位小数、不分组、不用科学计数的格式串 */
	private static final String BASE_FORMAT_STRING = "0.###############";

	private static final String GENERAL = "General";

	private final String formatString;

	public ExcelNumberFormater(String formatString) {
		this.formatString = formatString;
	}

	/**
	 * 查询时使用的格式串：输出原值，便于读回数字
	 */
	public String getBaseFormatString() {
		return BASE_FORMAT_STRING;
	}

	/**
	 * 值对应的 Excel 格式：单引号内的原文改为双引号；小数部分全为可选位（#）而值为整数时去掉小数部分，
	 * 以免 Excel 显示末尾的小数点。没有格式串时为 General。
	 */
	public String getUsableFormatString(double value) {
		if (formatString == null || formatString.trim().length() == 0) {
			return GENERAL;
		}
		// A '%' anywhere makes Excel show the value times 100, so whether the value is whole is
		// judged on that product: 0.25 with "0.##%" is shown as 25 and becomes "0%".
		boolean percent = formatString.indexOf('%') >= 0;
		double shown = percent ? value * 100 : value;
		boolean whole = shown == Math.rint(shown);
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		int i = 0;
		while (i < formatString.length()) {
			char ch = formatString.charAt(i);
			if (ch == '\'') {
				// Outside a quoted run, two single quotes together are a literal quote and become
				// \'; any other single quote opens or closes a run and is written as a double
				// quote.
				if (!inQuote && i + 1 < formatString.length() && formatString.charAt(i + 1) == '\'') {
					sb.append("\\'");
					i += 2;
					continue;
				}
				inQuote = !inQuote;
				sb.append('"');
				i++;
				continue;
			}
			if (!inQuote && ch == '.' && whole) {
				int j = i + 1;
				while (j < formatString.length() && formatString.charAt(j) == '#') {
					j++;
				}
				// The point is dropped only when at least one '#' follows and no '0' comes right
				// after those '#'s: "#,##0.##" with 5 gives "#,##0", while "0.00" or "0.#0" keep
				// the point.
				if (j > i + 1 && (j == formatString.length() || formatString.charAt(j) != '0')) {
					// 小数部分全为可选位，整数值不显示小数点
					i = j;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}
}
