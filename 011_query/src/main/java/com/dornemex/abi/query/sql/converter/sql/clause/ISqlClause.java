/*
 * Contract for one SQL clause: report emptiness, write its text into a shared builder, and expose
 * the bind parameters that writing collected.
 */
package com.dornemex.abi.query.sql.converter.sql.clause;

import com.dornemex.abi.query.sql.context.dialect.IDialect;

import java.util.List;

/**
 * ISqlClause
 *
 *
 */
public interface ISqlClause {
	boolean isEmpty();

	void append(StringBuilder builder, IDialect dialect);

	default void appendIfNotEmpty(StringBuilder builder, IDialect dialect) {
		if (!isEmpty())
			append(builder, dialect);
	}

	/**
	 * 获取本分句上的参数
	 * 
	 * @return 参数列表
	 */
	List<Object> getParams();
}
