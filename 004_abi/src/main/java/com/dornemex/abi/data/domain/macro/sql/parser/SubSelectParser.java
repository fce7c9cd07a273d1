/*
 * Replaces each bracketed sub-select in a SQL string with a numbered placeholder mark and records
 * the parsed sub-select under that mark. The pattern finds a "(" followed by SELECT ... FROM, and
 * findValidRightBracket counts brackets to find the matching ")". The text between the brackets
 * goes through SelectSegmentParser, which recurses into nested sub-selects.
 */
package com.dornemex.abi.data.domain.macro.sql.parser;

import com.dornemex.abi.data.domain.macro.sql.model.SelectSegment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubSelectParser {

	private static final String regex = "(\\()(\\s*(?i)select)(.+?)( (?i)from | \\*\\s*(?i)from )(.+?)(\\))";

	private static Pattern pattern = Pattern.compile(regex);

	private static final String SUB_QUERY_PLACEHOLDER = " #PLACEHOLDER#";

	public static String parse(String sql, SelectSegment selectSegment) {
		Matcher matcher = pattern.matcher(sql);
		String matched;
		int idx = 0;
		while (matcher.find()) {
			matched = matcher.group(0);
			// The regex match may end at an inner ")", so the real end comes from bracket counting
			// that starts at this "(".
			int startIdx = sql.indexOf(matched);
			if (startIdx < 0) {
				continue;
			}
			int endIdx = findValidRightBracket(sql, startIdx);
			if (endIdx > 0 && endIdx > startIdx) {
				matched = sql.substring(startIdx + 1, endIdx);
				idx++;
				// Marks run " #PLACEHOLDER#1 ", " #PLACEHOLDER#2 " and so on; the surrounding
				// spaces keep the neighbouring keywords space-delimited for the later regexes.
				String mark = SUB_QUERY_PLACEHOLDER + idx + " ";
				sql = sql.replace(matched, mark);
				SelectSegment subSelectSegment = SelectSegmentParser.parse(matched);
				selectSegment.putMarkAndSubSelect(mark, subSelectSegment);
			}
		}
		return sql;
	}

	/**
	 * Scans from startIdx, adding one for each "(" and subtracting one for each ")". It returns
	 * the absolute index where the count first drops back to zero after a "(" was seen, e.g.
	 * "(a(b))" from 0 gives 5, or -1 if the bracket never closes.
	 */
	private static int findValidRightBracket(String str, int startIdx) {
		str = str.substring(startIdx);
		char[] chars = str.toCharArray();
		int count = 0;
		boolean findLeftBracket = false;
		for (int i = 0, c = chars.length; i < c; i++) {
			if (chars[i] == '(') {
				findLeftBracket = true;
				count++;
			}

			if (chars[i] == ')') {
				count--;
			}

			if (count == 0 && findLeftBracket) {
				return i + startIdx;
			}
		}
		return -1;
	}

}
