/*
 * Builds a SelectSegment from SQL text. Sub-selects are first swapped for placeholder marks and
 * parsed recursively, then WHERE and HAVING conditions are collected from the remaining text,
 * which is kept as the raw SQL.
 */
package com.dornemex.abi.data.domain.macro.sql.parser;

import com.dornemex.abi.data.domain.macro.sql.model.SelectSegment;

public class SelectSegmentParser {

	public static SelectSegment parse(String sql) {
		SelectSegment selectSegment = new SelectSegment();
		// Sub-selects must be replaced first, so the WHERE and HAVING parsers do not pick up the
		// conditions of an inner query.
		sql = handleSubSelect(sql, selectSegment);
		parseWhere(sql, selectSegment);
		parseHaving(sql, selectSegment);
		selectSegment.setRawSQL(sql);
		return selectSegment;
	}

	private static void parseWhere(String sql, SelectSegment selectSegment) {
		WhereConditionParser whereParser = new WhereConditionParser();
		whereParser.parse(sql);
		selectSegment.setConditionSegments(whereParser.getConditionSegments());
	}

	private static void parseHaving(String sql, SelectSegment selectSegment) {
		HavingConditionParser havingParser = new HavingConditionParser();
		havingParser.parse(sql);
		selectSegment.addAllConditionSegment(havingParser.getConditionSegments());
	}

	private static String handleSubSelect(String sql, SelectSegment selectSegment) {
		sql = SubSelectParser.parse(sql, selectSegment);
		return sql;
	}

}
