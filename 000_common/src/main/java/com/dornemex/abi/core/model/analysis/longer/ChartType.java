/*
 * Lists the chart types of an analysis and persists each by its constant name; fromPersistance
 * throws on an unknown name.
 */
package com.dornemex.abi.core.model.analysis.longer;

/**
 * 分析模型（AnalyticalModel）的图表类型，以常量名持久化。
 */
public enum ChartType {
	Table, Line, MultiLine, Area, Bar, StackBar, Pie, Scatter, HeatMap, TreeMap;

	public String toPersistance() {
		return name();
	}

	public static ChartType fromPersistance(String name) {
		return valueOf(name);
	}

}
