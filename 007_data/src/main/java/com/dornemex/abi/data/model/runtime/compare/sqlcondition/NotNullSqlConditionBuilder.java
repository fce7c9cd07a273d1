/*
 * Builds a not-null test. When handleEmptyString is set, it also excludes one bound value, giving
 * ( field is not null and field!=? ), which needs one bind value; otherwise it needs none.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public class NotNullSqlConditionBuilder extends SqlConditionBuilder {

	private boolean handleEmptyString;
	
	public NotNullSqlConditionBuilder (boolean handleEmptyString) {
		this.handleEmptyString = handleEmptyString;
	}
	
	@Override
	public String build(String fieldName) {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName).append(' ');
		sb.append(isNotNull);
		
		if(handleEmptyString) {
			sb.append(" and ").append(fieldName).append("!=?");
			sb.insert(0, "( ");
			sb.append(" )");
		}
		return sb.toString();
	}

	
}
