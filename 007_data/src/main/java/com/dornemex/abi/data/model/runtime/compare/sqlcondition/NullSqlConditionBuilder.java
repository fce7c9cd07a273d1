/*
 * Builds a null test. When handleEmptyString is set, it also matches one bound value, giving (
 * field is null or field=? ) with one bind value. The parentheses keep the or from leaking into
 * surrounding conditions.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public class NullSqlConditionBuilder extends SqlConditionBuilder {

	private boolean handleEmptyString;
	
	public NullSqlConditionBuilder(boolean handleEmptyString) {
		this.handleEmptyString = handleEmptyString;
	}
	
	@Override
	public String build(String fieldName) {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName).append(' ');
		sb.append(isNull);
		
		if(handleEmptyString) {
			sb.append(" or ").append(fieldName).append("=?");
			sb.insert(0, "( ");
			sb.append(" )");
		}
		
		return sb.toString();
	}

}
