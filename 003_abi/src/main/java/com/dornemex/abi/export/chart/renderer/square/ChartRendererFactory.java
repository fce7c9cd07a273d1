/*
 * Maps each supported square chart type to a renderer name string. The map is filled once in a
 * static block, and getRenderer looks names up in it.
 */
package com.dornemex.abi.export.chart.renderer.square;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;

import java.util.HashMap;
import java.util.Map;

/**
 * 图渲染工厂
 * 
 */
public class ChartRendererFactory {
    /**
     * A shared static lookup that is written only during class initialization.
     */
    private static Map<SquareChartType, String> map = new HashMap<SquareChartType, String>();

    static {
        // Values are plain method-name strings, not renderer objects, and getRenderer hands each
        // one back unchanged.
        map.put(SquareChartType.Line, "drawLineChart");
        map.put(SquareChartType.Column, "drawColumnChart");
        map.put(SquareChartType.StackedColumn, "drawStackColumnChart");
        map.put(SquareChartType.PercentStackedColumn, "drawPercentStackedColumnChart");
        map.put(SquareChartType.Bar, "drawBarChart");
        map.put(SquareChartType.StackedBar, "drawStackedBarChart");
        map.put(SquareChartType.PercentStackedBar, "drawPercentStackedBarChart");
        map.put(SquareChartType.Area, "drawAreaChart");
        map.put(SquareChartType.PercentArea, "drawPercentAreaChart");
        map.put(SquareChartType.Pie, "drawSquarePie");
        map.put(SquareChartType.Rose, "drawSquareRose");
        map.put(SquareChartType.KPI, "drawKPI");
        map.put(SquareChartType.Radar, "drawRadar");
        map.put(SquareChartType.ProgressBar, "drawProgressBar");
        map.put(SquareChartType.ProgressColumn, "drawProgressColumn");
        map.put(SquareChartType.ProgressCircle, "drawProgressCircle");
        map.put(SquareChartType.Composite, "drawComposite");
        map.put(SquareChartType.Grid, "drawGrid");
        map.put(SquareChartType.Ring, "drawSquareRing");
        map.put(SquareChartType.Waterfall, "drawWaterfall");
        map.put(SquareChartType.Funnel, "drawFunnel");
        map.put(SquareChartType.Scatter, "drawScatter");
        map.put(SquareChartType.Dial, "drawDial");
        map.put(SquareChartType.RectTree, "drawRectTree");
        map.put(SquareChartType.Sunburst, "drawSunburst");
        map.put(SquareChartType.CustomList, "drawCustomList");
        map.put(SquareChartType.IndicatorCard, "drawIndicatorCard");
    }

    /**
     * 获取图渲染器
     * 
     * @param chartType 图类型
     * @return 渲染器
     */
    public static String getRenderer(SquareChartType chartType) {
        // Returns the registered name, or null when the type was never put in the map, as
        // HashMap.get does; callers must handle that null.
        return map.get(chartType);
    }
}
