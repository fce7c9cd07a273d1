/*
 * Shared base for SQL clause renderers: subclasses call append here first to reset collected
 * parameters, then write their text with forEach2Split and gather each piece's bind parameters
 * through addParams, which getParams later exposes in write order.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.sql.context.dialect.IDialect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * AbstractSqlClause
 *
 *
 */
public abstract class AbstractSqlClause implements ISqlClause {

	protected List<Object> params;

	/**
	 * Writes the separator before every element except the first; an empty iterable writes
	 * nothing.
	 */
	protected <T> void forEach2Split(Iterable<T> list, Consumer<T> consumer, StringBuilder builder, String split) {
		Iterator<T> iterator = list.iterator();
		int idx = 0;
		while (iterator.hasNext()) {
			T t = iterator.next();
			if (idx++ > 0)
				builder.append(split);

			consumer.accept(t);
		}
	}

	@Override
	public List<Object> getParams() {
		return this.params == null ? Collections.emptyList() : this.params;
	}

	@Override
	public void append(StringBuilder builder, IDialect dialect) {
		/* 在append开始时先清空参数 */
		if (this.params != null)
			this.params.clear();
	}

	protected void addParams(List<Object> params) {
		if (params == null || params.isEmpty())
			return;
		if (this.params == null)
			this.params = new ArrayList<>();
		this.params.addAll(params);
	}

}
