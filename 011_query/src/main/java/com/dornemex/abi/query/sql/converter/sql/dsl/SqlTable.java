/*
 * Base for FROM sources: toSql writes the join prefix, lets the subclass write the table itself,
 * then the alias and optional ON condition, returning the subclass's parameters.
 */
package com.dornemex.abi.query.sql.converter.sql.dsl;

import com.dornemex.abi.query.common.util.JoinType;
import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.util.StringUtils;

import java.util.List;

/**
 * SqlTable
 *
 *
 */
public abstract class SqlTable {

	private JoinType type = JoinType.INHERIT;

	private String condition;

	private String alias;

	public void setJoinCondition(JoinType joinType, String condition) {
		this.type = joinType;
		this.condition = condition;
	}

	public JoinType getType() {
		return type;
	}

	public String getCondition() {
		return condition;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<Object> toSql(StringBuilder builder, IDialect dialect) {
		// Join type text comes first; the default INHERIT is used until setJoinCondition changes
		// it.
		builder.append(this.type.toString());
		List<Object> params = this.appendTable(builder, dialect);
		builder.append(" AS ").append(this.getAlias());
		// A null or empty condition writes no ON part.
		if (StringUtils.isNotEmpty(this.condition))
			builder.append(" on ").append(this.condition);

		return params;
	}

	public abstract List<Object> appendTable(StringBuilder buidler, IDialect dialect);
}
