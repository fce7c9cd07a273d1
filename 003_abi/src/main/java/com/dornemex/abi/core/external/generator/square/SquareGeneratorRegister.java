/*
 * Maps each ViewType to a single generator instance, filled once in the static block when the
 * class loads. get returns the shared instance for a type, and toVisitAll lets callers walk every
 * registered pair. Because get hands the same object to every caller, each generator serves many
 * views.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.ViewType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SquareGeneratorRegister {

    /**
     * Keys are unique, so a second put for the same ViewType would silently replace the earlier
     * generator.
     */
    private static Map<ViewType, AbstractSquareGenerator> _all = new HashMap<>();

    static {
        _all.put(ViewType.Kpi, new KpiGenerator());

        _all.put(ViewType.Pie, new PieGenerator());
        _all.put(ViewType.Ring, new RingGenerator());
        _all.put(ViewType.Rose, new RoseGenerator());

        _all.put(ViewType.Column, new ColumnGenerator());
        _all.put(ViewType.Bar, new BarGenerator());

        _all.put(ViewType.SeriesColumn, new SeriesColumnGenerator());
        _all.put(ViewType.SeriesBar, new SeriesBarGenerator());

        _all.put(ViewType.StackedColumn, new StackedColumnGenerator());
        _all.put(ViewType.StackedBar, new StackedBarGenerator());

        _all.put(ViewType.PercentStackedColumn, new PercentStackedColumnGenerator());
        _all.put(ViewType.PercentStackedBar, new PercentStackedBarGenerator());

        _all.put(ViewType.Line, new LineGenerator());
        _all.put(ViewType.SeriesLine, new SeriesLineGenerator());

        _all.put(ViewType.Grid, new GridGenerator());

    }

    /**
     * Only static access is meant; the private constructor blocks instantiation.
     */
    private SquareGeneratorRegister() {

    }

    /**
     * Returns null for a null or unregistered type, following HashMap.get.
     */
    public static AbstractSquareGenerator get(ViewType type) {
        return _all.get(type);
    }

    /**
     * Iteration order follows the HashMap, not the registration order above; calling remove on
     * this iterator deletes the entry from the shared map.
     */
    public static Iterator<Map.Entry<ViewType, AbstractSquareGenerator>> toVisitAll() {
        return _all.entrySet().iterator();
    }
}
