/*
 * Returns a constant predicate instead of a real test: 1=1 keeps every row, 1!=1 keeps none. No
 * bind values are used.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public class UnsupportSqlCondtionBuilder extends SqlConditionBuilder {
	
	private boolean alwaysTrue;
	
	public UnsupportSqlCondtionBuilder(boolean alwaysTrue){
		this.alwaysTrue = alwaysTrue;
	}

	@Override
	public String build(String fieldName) {
		return alwaysTrue ? "1=1" : "1!=1";
	}

}
