/*
 * A FROM source named by a plain table string, written through the dialect's warpTableDelimiter;
 * it carries no parameters, so appendTable returns null, which addParams ignores.
 */
package com.dornemex.abi.query.sql.converter.sql.dsl;

import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.util.StringUtils;

import java.util.List;

/**
 * StrSqlTable
 *
 *
 */
public class StrSqlTable extends SqlTable {

	private final String _table;

	public StrSqlTable(String table) {
		this._table = table;
	}

	public String getTable() {
		return _table;
	}

	public boolean isSame(String table) {
		return StringUtils.equals(this._table, table);
	}

	@Override
	public List<Object> appendTable(StringBuilder builder, IDialect dialect) {
		builder.append(dialect.warpTableDelimiter(this._table));
		return null;
	}

}
