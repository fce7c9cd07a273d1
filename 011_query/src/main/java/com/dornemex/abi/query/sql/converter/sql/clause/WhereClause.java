/*
 * Renders filter expressions joined by ' and ', appending each filter's parameters in the same
 * order; subclasses change only the leading keyword via getTagName.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.dsl.ExprConstEntry;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WhereClause
 *
 *
 */
public class WhereClause extends AbstractSqlClause {

	private final List<ExprConstEntry> filters = new ArrayList<>();

	public void addFilter(ExprConstEntry exp) {
		this.filters.add(exp);
	}

	public List<ExprConstEntry> getFilters() {
		return filters;
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(this.filters);
	}

	@Override
	public void append(StringBuilder builder, IDialect dialect) {
		super.append(builder, dialect);

		builder.append("\n").append(getTagName()).append(" ");
		// Two filters a = ? and b > ? yield WHERE a = ? and b > ? with their parameters in that
		// order.
		forEach2Split(filters, entry -> {
			builder.append(entry.getExpr());
			addParams(entry.getParams());
		}, builder, " and ");

	}

	/**
	 * Overridden by HavingClause to reuse this rendering.
	 */
	protected String getTagName() {
		return "WHERE";
	}
}
