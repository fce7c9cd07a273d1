/*
 * Value kinds persisted by constant name, and unknown names throw.
 */
package com.dornemex.abi.core.model.meta;

public enum DataType {
	
	STRING, NUMBER, DATE;
	
	public String toPersistance() {
		return name();
	}
	
	public static DataType fromPersistance(String name) {
		return valueOf(name);
	}
}
