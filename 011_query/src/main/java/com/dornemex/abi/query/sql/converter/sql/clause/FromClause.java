/*
 * Builds the FROM clause: addTable gives each table the next generated alias and, for named
 * tables, records the name-to-alias pair that hasContainTable checks. append writes each table
 * through its own toSql, separated by newline-tab, and collects the parameters each table returns.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.dsl.SqlTable;
import com.dornemex.abi.query.sql.converter.sql.dsl.StrSqlTable;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FromClause
 *
 *
 */
public class FromClause extends AbstractSqlClause {

	private final List<SqlTable> tables = new ArrayList<>();

	/**
	 * Holds only StrSqlTable names; adding the same name twice keeps the later alias.
	 */
	private final Map<String, String> tableAliasMap = new HashMap<String, String>();

	/**
	 * FROM子句表别名依次采用 a ~ z，之后为 aa、ab ...
	 * 
	 * @param num 表序号
	 * @return 表别名
	 */
	private static String getNewTableAlias(int num) {
		String pre = "";
		// Base 26 with no zero digit: 26 gives the prefix for 0, 'a', plus 'a', so 'aa'; 52 gives
		// 'b' plus 'a', so 'ba'.
		if (num >= 26) {
			pre = getNewTableAlias(num / 26 - 1);
		}
		pre += (char) ((int) 'a' + num % 26);
		return pre;
	}

	public SqlTable getTable(String alias) {
		for (SqlTable table : tables)
			if (StringUtils.equals(table.getAlias(), alias))
				return table;
		return null;
	}

	public SqlTable addTable(SqlTable table) {
		String newTableAlias = getNewTableAlias(tables.size());
		table.setAlias(newTableAlias);
		tables.add(table);
		if (table instanceof StrSqlTable)
			tableAliasMap.put(((StrSqlTable) table).getTable(), newTableAlias);
		return table;
	}

	public boolean hasContainTable(String tableName) {
		return tableAliasMap.containsKey(tableName);
	}

	public List<SqlTable> getTables() {
		return tables;
	}

	@Override
	public boolean isEmpty() {
		return this.tables.isEmpty();
	}

	@Override
	public void append(StringBuilder builder, IDialect dialect) {
		super.append(builder, dialect);

		builder.append("\nFROM ");

		forEach2Split(tables, table -> addParams(table.toSql(builder, dialect)), builder, "\n\t");

	}

}
