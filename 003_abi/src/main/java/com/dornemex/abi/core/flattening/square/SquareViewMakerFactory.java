/*
 * Maps each square chart type to the maker class that renders it and creates a new maker instance
 * for each request through its no-argument constructor. The map is filled once in a static block
 * and only read afterwards, and several pie-like types share one maker.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;

import java.util.HashMap;
import java.util.Map;

public class SquareViewMakerFactory {

	/**
	 * Written only in the static block below; lookups by chart type happen in createMaker.
	 */
	private static Map<SquareChartType, Class<? extends AbstractSquareViewMaker>> map = new HashMap<SquareChartType, Class<? extends AbstractSquareViewMaker>>();

	static {
		map.put(SquareChartType.Column, MakerForColumn.class);
		map.put(SquareChartType.Bar, MakerForBar.class);
		map.put(SquareChartType.StackedColumn, MakerForStackedColumn.class);
		map.put(SquareChartType.StackedBar, MakerForStackedBar.class);
		map.put(SquareChartType.PercentStackedColumn, MakerForPercentStackedColumn.class);
		map.put(SquareChartType.PercentStackedBar, MakerForPercentStackedBar.class);
		map.put(SquareChartType.Line, MakerForLine.class);
		map.put(SquareChartType.Area, MakerForArea.class);
		map.put(SquareChartType.PercentArea, MakerForPercentArea.class);
		map.put(SquareChartType.Pie, MakerForPie.class);
        // Ring and Rose reuse the pie maker.
        map.put(SquareChartType.Ring, MakerForPie.class);
		map.put(SquareChartType.Rose, MakerForPie.class);
		map.put(SquareChartType.KPI, MakerForKpi.class);
		map.put(SquareChartType.Map, MakerForMap.class);
		map.put(SquareChartType.GIS, MakerForMapGis.class);
		map.put(SquareChartType.Radar, MakerForRadar.class);
		map.put(SquareChartType.ProgressBar, MakerForProgressBar.class);
		map.put(SquareChartType.ProgressColumn, MakerForProgressColumn.class);
		map.put(SquareChartType.ProgressCircle, MakerForProgressCircle.class);
		map.put(SquareChartType.Composite, MakerForComposite.class);
		map.put(SquareChartType.Grid, MakerForGrid.class);
		map.put(SquareChartType.CustomList, MakerForCustomList.class);
		map.put(SquareChartType.Waterfall, MakerForWaterfall.class);
		map.put(SquareChartType.Funnel, MakerForFunnel.class);
		map.put(SquareChartType.Scatter, MakerForScatter.class);
		map.put(SquareChartType.Dial, MakerForDial.class);
		map.put(SquareChartType.RectTree, MakerForRectTree.class);
		map.put(SquareChartType.Sunburst, MakerForSunburst.class);
		map.put(SquareChartType.EChartsDisplayer, MakerForEChartsDisplayer.class);
        map.put(SquareChartType.IndicatorCard, MakerForIndicatorCard.class);
        map.put(SquareChartType.Table, MakerForTable.class);
	}

	/**
	 * Returns a fresh maker on each call, so per-chart state inside makers is not shared between
	 * requests.
	 */
	public static AbstractSquareViewMaker createMaker(SquareChartType chartType) {
		Class<? extends AbstractSquareViewMaker> clazz = map.get(chartType);
		try {
			AbstractSquareViewMaker maker = clazz.newInstance();
			return maker;
		} catch (InstantiationException e) {
			// Reflection failures are wrapped unchecked, so callers do not declare them.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only static use is possible.
	 */
	private SquareViewMakerFactory() {
	}

}
