/*
 * Finds the body of every HAVING clause: the text after " having " up to the next GROUP BY, ORDER
 * BY, UNION or the end of the SQL.
 */
package com.dornemex.abi.data.domain.macro.sql.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HavingConditionParser extends AbstractConditionParser {

	private static final String END_OF_SQL = " ENDOFSQL";

	private static final String bodyRegex = "( (?i)having )(.+?)( (?i)group\\s+(?i)by | (?i)order\\s+(?i)by | (?i)union | ENDOFSQL)";

	private static Pattern pattern = Pattern.compile(bodyRegex);

	@Override
	protected List<String> getBody(String sql) {
		List<String> bodys = new ArrayList<>();
		// The appended marker gives the last clause something to stop at, e.g. "... having
		// count(*) > 1" ends at " ENDOFSQL".
		sql = sql + "" + END_OF_SQL;
		Matcher matcher = pattern.matcher(sql);
		while (matcher.find()) {
			bodys.add(matcher.group(2));
		}
		return bodys;
	}

}
