/*
 * Maps each supported chart type to one renderer instance built once when the class loads, and
 * returns that same shared instance on every lookup.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.analysis.longer.ChartType;

import java.util.HashMap;
import java.util.Map;

public class CellRendererFactory {
	private static Map<ChartType, AbstractCellRenderer> _mapInst;
	static {
		_mapInst = new HashMap<ChartType, AbstractCellRenderer>();
		_mapInst.put(ChartType.HeatMap, new CellRendererForHeatMap());
		_mapInst.put(ChartType.Pie, new CellRendererForPie());
		_mapInst.put(ChartType.Line, new CellRendererForLine());
		_mapInst.put(ChartType.Bar, new CellRendererForBar());
		_mapInst.put(ChartType.StackBar, new CellRendererForStackBar());
		_mapInst.put(ChartType.Area, new CellRendererForArea());
		_mapInst.put(ChartType.MultiLine, new CellRendererForMultiLine());
		_mapInst.put(ChartType.TreeMap, new CellRendererForRectTree());
		_mapInst.put(ChartType.Scatter, new CellRendererForScatter());
	}
	/**
	 * 获取动图的处理类对象
	 * @param chartType 动图的类型
	 */
	public static AbstractCellRenderer getInstance(ChartType chartType) {
		// A type with no entry yields no renderer and ends in a RuntimeException rather than a
		// null return. This includes null, since no null key is stored.
		AbstractCellRenderer inst = _mapInst.get(chartType);
		if (inst == null) {
			throw new RuntimeException("Unsupported");
		}
		return inst;
	}
}
