/*
 * Pairs one expression entry, fixed at construction, with a mutable alias that stays null until
 * setAlias is called.
 */
package com.dornemex.abi.query.sql.converter.sql.dsl;

/**
 * Field
 *
 * 查询字段：SQL 表达式及其参数，加上 SELECT 子句给出的别名
 */
public class Field {

	private final ExprConstEntry field;

	private String alias;

	public Field(ExprConstEntry field) {
		this.field = field;
	}

	public ExprConstEntry getField() {
		return field;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

}
