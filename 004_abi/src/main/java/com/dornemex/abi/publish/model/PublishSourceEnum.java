package com.dornemex.abi.publish.model;

/**
 * copyToExportModel writes these constant names and toPO reads them back with valueOf. Renaming or
 * removing a constant breaks exported data that uses it.
 */
public enum PublishSourceEnum {
	/**
	 * 主题
	 */
	subject
	
	
	/**
	 * 单据
	 */
	,bill
	/**
	 * 图表
	 */
	,dashboard
	/**
	 * 填报
	 */
	,report
	
	,control
	
	/**
	 * 用于查询集成平台已不存在的数据而用的类型
	 */
	,all
}
