/*
 * Enumerates where a legend sits and in which direction it runs.
 */
package com.dornemex.abi.export.common.model;

public enum LegendAlign {
	/**
	 * 右侧垂直分布
	 */
	RIGHT_VERTICAL,
	
	/**
	 * 左侧垂直分布
	 */
	LEFT_VERTICAL,
	
	/**
	 * 右侧水平分布
	 */
	RIGHT_HORIZONTAL,
	BOTTOM_VERTICAL,
	BOTTOM_HORIZONTAL
}
