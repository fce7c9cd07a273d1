/*
 * Pairs an SQL expression with its bind parameters in placeholder order.
 */
package com.dornemex.abi.query.sql.converter.sql.dsl;

import java.util.ArrayList;
import java.util.List;

/**
 * ExprConstEntry
 *
 *
 */
public class ExprConstEntry {

	private final String expr;

	private final List<Object> params;

	public ExprConstEntry(String expr, List<Object> params) {
		super();
		this.expr = expr;
		// Copied so later changes to the caller's list do not alter this entry; a null list throws
		// here.
		this.params = new ArrayList<>(params);
	}

	public static ExprConstEntry create(String expr, List<Object> params) {
		return new ExprConstEntry(expr, params);
	}

	public String getExpr() {
		return expr;
	}

	public List<Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return this.expr;
	}

}
