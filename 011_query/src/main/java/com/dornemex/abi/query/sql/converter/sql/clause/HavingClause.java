/*
 * Renders filters exactly like WhereClause but under the HAVING keyword.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

/**
 * HavingClause
 *
 *
 */
public class HavingClause extends WhereClause {

	@Override
	protected String getTagName() {
		return "HAVING";
	}

}
