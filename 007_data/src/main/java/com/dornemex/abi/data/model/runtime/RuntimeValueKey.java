/*
 * Shared string key names, usable with RuntimeProperty's string-keyed runtime value map.
 */
package com.dornemex.abi.data.model.runtime;

public class RuntimeValueKey {

	//属性真实名称，即查询表达式时的别名
	public static final String REAL_QUERY_PROP_NAME = "realQueryPropName";
	public static final String FOREIGN_DISPLAY_QUERY_PROP_NAME = "foreignDisplayQueryPropName";
	
	public static final String FOREIGN_DISPLAY_QUERY_PROP_FOR_MAP_NAME ="foreignKeyDisplayQueryPropertyNameForMapName";
}
