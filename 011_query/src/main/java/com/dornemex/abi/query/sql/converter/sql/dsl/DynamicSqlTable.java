/*
 * Uses a nested query as a FROM source: the sub-builder's SQL is written inside parentheses and
 * its parameters are returned so the enclosing clause collects them.
 */
package com.dornemex.abi.query.sql.converter.sql.dsl;

import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.SqlQueryBuilder;

import java.util.List;

/**
 * DynamicSqlTable
 *
 *
 */
public class DynamicSqlTable extends SqlTable {

	private final SqlQueryBuilder sub;

	public DynamicSqlTable(SqlQueryBuilder sub) {
		this.sub = sub;
	}

	@Override
	public List<Object> appendTable(StringBuilder builder, IDialect dialect) {
		this.sub.toSql(builder.append("(")).append(")");

		return this.sub.getParams();
	}

}
