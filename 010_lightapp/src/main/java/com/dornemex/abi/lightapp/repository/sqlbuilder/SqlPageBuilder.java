/*
 * Adds paging to a SQL string. When the system property abi.lightapp.private is "true", it inserts
 * a TOP clause after a leading SELECT; otherwise it appends LIMIT and OFFSET.
 */
package com.dornemex.abi.lightapp.repository.sqlbuilder;

import com.dornemex.abi.lightapp.util.SystemPropertyUtil;

import java.util.Locale;

public class SqlPageBuilder {

	public static String fixPageSql(String sql, Integer offset,
			Integer pageSize) {
		// If any argument is null, the input comes back unchanged with no paging added.
		if (offset == null || pageSize == null || sql == null) {
			return sql;
		}

		StringBuilder resultSql = new StringBuilder(sql);
		String isPrivate = SystemPropertyUtil
				.getProperty("abi.lightapp.private");
		// Any other value, null included, takes the LIMIT branch. For example, pageSize 20 and
		// offset 40 turn "SELECT * FROM t" into "SELECT * FROM t LIMIT 20 OFFSET 40".
		if (("true").equals(isPrivate)) {
			//私有化，兼容 sqlserver
			sql = sql.trim();
			String select = sql.substring(0, 6);
			String selectUpper = select.toUpperCase(Locale.ENGLISH);
			// The prefix is uppercased with a fixed locale, so "select" also matches. A statement
			// not starting with SELECT is returned without paging.
			if ("SELECT".equals(selectUpper)) {
				String top = " TOP " + pageSize + ", " + offset + " ";
				resultSql.insert(6, top);
			}
		} else {
			//非私有化，postgresql
			resultSql.append(" LIMIT ");
			resultSql.append(pageSize);
			resultSql.append(" OFFSET ");
			resultSql.append(offset);
		}

		return resultSql.toString();
	}
}
