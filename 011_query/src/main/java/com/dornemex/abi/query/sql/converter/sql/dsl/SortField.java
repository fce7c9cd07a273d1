/*
 * Pairs a selected field with a sort direction; isDesc reports whether the direction equals
 * SortOrderType.DESC, the only case OrderByClause writes a keyword for.
 */
package com.dornemex.abi.query.sql.converter.sql.dsl;

import com.dornemex.abi.query.api.common.query.SortOrderType;

/**
 * SortField
 *
 *
 */
public class SortField {

	private final SortOrderType order;

	private final Field field;

	public SortField(Field field, SortOrderType type) {
		super();
		this.field = field;
		this.order = type;
	}

	public Field getField() {
		return field;
	}

	public boolean isDesc() {
		return this.order.equals(SortOrderType.DESC);
	}

}
