/*
 * Renders GROUP BY from fields in the order they were added, joined by commas.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.dsl.ExprConstEntry;
import com.dornemex.abi.query.sql.converter.sql.dsl.Field;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * GroupByClause
 *
 *
 */
public class GroupByClause extends AbstractSqlClause {

	private final List<Field> groupFields = new ArrayList<>();

	public void addGroupField(Field expr) {
		this.groupFields.add(expr);
	}

	public List<Field> getGroupFields() {
		return groupFields;
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(groupFields);
	}

	@Override
	public void append(StringBuilder builder, IDialect dialect) {
		super.append(builder, dialect);

		builder.append("\nGROUP BY ");

		forEach2Split(this.groupFields, field -> {
			// When the dialect accepts select aliases, the field's alias (such as f1 from
			// SelectClause) is written and no parameters are added; otherwise the full expression
			// is repeated and its parameters are added again so placeholder order matches the
			// text.
			if (dialect.supportGroupByAlias()) {
				builder.append(field.getAlias());
			} else {
				ExprConstEntry entry = field.getField();
				builder.append(entry.getExpr());
				addParams(entry.getParams());
			}
		}, builder, ", ");
	}

}
