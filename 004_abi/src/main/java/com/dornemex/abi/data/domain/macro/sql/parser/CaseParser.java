/*
 * Holds a case-insensitive pattern for CASE ... END expressions in SQL text.
 */
package com.dornemex.abi.data.domain.macro.sql.parser;

public class CaseParser {

	private static final String regex = "(\\s*(?i)case)(.+?)( (?i)end)(.+?)";

}
