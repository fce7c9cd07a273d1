/*
 * Defines the operator strings for SQL conditions and a build method that turns a field name into
 * a SQL condition fragment.
 */
package com.dornemex.abi.util.sqlcondition;

public interface ISqlConditionBuilder {
	String equeal = "=";
	String not_equeal = "!=";
	String greater = ">";
	String greater_equal = ">=";
	String less = "<";
	String less_equal = "<=";
	String not_like = "not like";
	String like = "like";
	String isNull = "is null";
	String isNotNull = "is not null";
	String in = "in";
	String not_in = "not in";
    String empty_notexist = "empty or not exist";

	/**
	 * 构建sql语句
	 *
	 * @param fieldName 字段名
	 */
	String build(String fieldName);
}
