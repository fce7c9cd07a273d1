/*
 * Builds a not-equal condition that also keeps null rows, as ( field is null or field != ? ),
 * because != alone is never true for a null field. It needs exactly one bind value.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public class NotEqualSqlConditionBuilder extends SqlConditionBuilder {

	/**
	 * 改方法主要是解决既要这个值，又要null 的条件
	 */
	@Override
	public String build(String fieldName) {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName).append(" is null ");
		sb.append(" or ");
		
		sb.append(fieldName).append(' ').append(not_equeal).append(" ?");
		sb.insert(0, " ( ");
		sb.append(" )");
		return sb.toString();
	}

}
