/*
 * Renders ORDER BY from SortField entries in insertion order, each written by appendOrder and
 * separated by commas.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.dsl.ExprConstEntry;
import com.dornemex.abi.query.sql.converter.sql.dsl.Field;
import com.dornemex.abi.query.sql.converter.sql.dsl.SortField;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * OrderByClause
 *
 *
 */
public class OrderByClause extends AbstractSqlClause {

	private final List<SortField> sortFields = new ArrayList<>();

	public void addOrderBy(Field expr, SortOrderType type) {
		this.sortFields.add(new SortField(expr, type));
	}

	public List<SortField> getSortFields() {
		return sortFields;
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(sortFields);
	}

	@Override
	public void append(StringBuilder builder, IDialect dialect) {
		super.append(builder, dialect);

		builder.append("\nORDER BY ");
		forEach2Split(sortFields, order -> appendOrder(order, builder, dialect), builder, ", ");
	}

	private void appendOrder(SortField order, StringBuilder builder, IDialect dialect) {
		Field field = order.getField();
		// Same alias-or-expression choice as GROUP BY: the alias form adds no parameters, while
		// the expression form re-adds the expression's parameters, since they appear again in the
		// SQL text.
		if (dialect.supportOrderByAlias()) {
			builder.append(field.getAlias());
		} else {
			ExprConstEntry entry = field.getField();
			builder.append(entry.getExpr());
			this.addParams(entry.getParams());
		}
		// Ascending sorts write no keyword and rely on the database default; only DESC is
		// appended, giving for example f2 DESC.
		if (order.isDesc())
			builder.append(" DESC");
	}

}
