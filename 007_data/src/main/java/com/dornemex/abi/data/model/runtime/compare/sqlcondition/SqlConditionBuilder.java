/*
 * Base builder that produces the field, the stored operator text and one placeholder, e.g. "price
 * >= ?" for condition ">=". Subclasses that use the no-argument constructor override build.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public class SqlConditionBuilder implements ISqlConditionBuilder {

	private String condition;
	
	public SqlConditionBuilder(){
		
	}
	
	public SqlConditionBuilder(String condition){
		this.condition = condition;
	}
	
	@Override
	public String build(String fieldName) {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName).append(' ').append(condition).append(" ?");
		return sb.toString();
	}
}
