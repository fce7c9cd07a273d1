/*
 * Renders the SELECT list, optionally DISTINCT, writing each field as its expression followed by
 * AS and a generated alias, and collecting the expression's parameters.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.dsl.ExprConstEntry;
import com.dornemex.abi.query.sql.converter.sql.dsl.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * SelectClause
 *
 *
 */
public class SelectClause extends AbstractSqlClause {

	private final List<Field> fields = new ArrayList<>();

	private boolean isDistinct = false;

	public SelectClause(boolean isDistinct) {
		this.isDistinct = isDistinct;
	}

	public void addField(Field expr) {
		// Aliases are numbered from one by position at add time, so the third field becomes f3;
		// any alias already set on the field is overwritten.
		expr.setAlias("f" + (fields.size() + 1));
		this.fields.add(expr);
	}

	public List<Field> getFields() {
		return fields;
	}

	public boolean isDistinct() {
		return isDistinct;
	}

	@Override
	public boolean isEmpty() {
		return this.fields.isEmpty();
	}

	@Override
	public void append(StringBuilder builder, IDialect dialect) {
		super.append(builder, dialect);
		// Unlike the other clauses, this text has no leading newline.
		builder.append("SELECT ");

		if (this.isDistinct)
			builder.append("DISTINCT ");

		forEach2Split(fields, field -> this.appendField(builder, field), builder, ", ");

	}

	private void appendField(StringBuilder builder, Field field) {
		ExprConstEntry entry = field.getField();
		builder.append(entry.getExpr()).append(" AS ").append(field.getAlias());
		addParams(entry.getParams());
	}

}
