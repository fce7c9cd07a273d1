/*
 * Maps each SquareChartType to the preprocessor object that prepares charts of that type. The
 * objects are built once in a static initializer and handed out by create. Callers get a shared
 * instance rather than a fresh one, so one object serves every chart of a given type. Types absent
 * from the map make create throw.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;

import java.util.HashMap;
import java.util.Map;

public class PreprocessorFactory {

    /**
     * Filled only by the static block below and never changed afterwards; each value is one
     * instance reused by every create call for its key.
     */
    private final static Map<SquareChartType, AbstractChartPreprocessor> _map = new HashMap<SquareChartType, AbstractChartPreprocessor>();

    static {
        _map.put(SquareChartType.Column, new ColumnPreprocessor());
        _map.put(SquareChartType.Bar, new BarPreprocessor());
        _map.put(SquareChartType.StackedColumn, new StackedColumnPreprocessor());
        _map.put(SquareChartType.PercentStackedColumn, new PercentStackedColumnPreprocessor());
        _map.put(SquareChartType.StackedBar, new StackedBarPreprocessor());
        _map.put(SquareChartType.PercentStackedBar, new PercentStackedBarPreprocessor());
        _map.put(SquareChartType.Line, new LinePreprocessor());
        _map.put(SquareChartType.Area, new AreaPreprocessor());
        _map.put(SquareChartType.PercentArea, new PercentAreaPreprocessor());
        _map.put(SquareChartType.Pie, new PiePreprocessor());
        // Ring and Rose reuse the pie logic, but each gets its own PiePreprocessor instance, so
        // the three types do not share one object.
        _map.put(SquareChartType.Ring, new PiePreprocessor());
        _map.put(SquareChartType.Rose, new PiePreprocessor());
        _map.put(SquareChartType.KPI, new KpiPreprocessor());
        _map.put(SquareChartType.Map, new MapPreprocessor());
        _map.put(SquareChartType.GIS, new MapGisPreprocessor());
        _map.put(SquareChartType.Radar, new RadarPreprocessor());
        _map.put(SquareChartType.ProgressBar, new ProgressPreprocessor());
        // ProgressBar, ProgressColumn and ProgressCircle likewise share the ProgressPreprocessor
        // class, which casts every chart it gets to AbstractProgress.
        _map.put(SquareChartType.ProgressColumn, new ProgressPreprocessor());
        _map.put(SquareChartType.ProgressCircle, new ProgressPreprocessor());
        _map.put(SquareChartType.Composite, new CompositePreprocessor());
        _map.put(SquareChartType.Grid, new GridPreprocessor());
        _map.put(SquareChartType.CustomList, new CustomListPreprocessor());
        _map.put(SquareChartType.Waterfall, new WaterfallPrecessor());
        _map.put(SquareChartType.Funnel, new FunnelPreprocessor());
        _map.put(SquareChartType.Scatter, new ScatterPreprocessor());
        _map.put(SquareChartType.Dial, new DialPreprecessor());
        _map.put(SquareChartType.RectTree, new RectTreePreprecessor());
        _map.put(SquareChartType.Sunburst, new SunburstPreprecessor());
        _map.put(SquareChartType.EChartsDisplayer, new EChartsDisplayerPreprocessor());
        _map.put(SquareChartType.IndicatorCard, new IndicatorCardPreprocessor());
        _map.put(SquareChartType.Table, new TablePreprocessor());
    }

    /**
     * Looks the type up and returns the stored instance; a null type, or any type without an
     * entry, finds no value and hits the RuntimeException below instead of returning null.
     */
    public static AbstractChartPreprocessor create(SquareChartType sct) {
        AbstractChartPreprocessor inst = _map.get(sct);
        if (inst == null) {
            throw new RuntimeException("Unknown SquareChartType.");
        }

        return inst;
    }

    /**
     * Private, so the class is used only through its static create method.
     */
    private PreprocessorFactory() {

    }
}
