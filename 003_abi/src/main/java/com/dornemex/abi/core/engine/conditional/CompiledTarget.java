/*
 * Bundles, for one apply target, the compiled rule chains for the highlight, icon and chart
 * effects together with icon settings keyed by card id. It is a read-only container; the
 * applicator looks targets up in the map that the compiler returns. The three chains are stored as
 * given, with no null check.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.core.condition.IconMore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 某一应用作用域下三类效果（高亮、图标、图表）的编译结果
 */
public class CompiledTarget {

    private final String applyTarget;

    private final CompiledStyleChain highlightChain;

    private final CompiledStyleChain iconChain;

    private final CompiledStyleChain chartChain;

    private final Map<String, IconMore> iconMoreByCard;

    public CompiledTarget(String applyTarget, CompiledStyleChain highlightChain, CompiledStyleChain iconChain,
                          CompiledStyleChain chartChain, Map<String, IconMore> iconMoreByCard) {
        this.applyTarget = applyTarget;
        this.highlightChain = highlightChain;
        this.iconChain = iconChain;
        this.chartChain = chartChain;
        // The map is copied into a LinkedHashMap, so the caller's iteration order is kept and
        // later edits to it are not seen; null becomes an empty map.
        this.iconMoreByCard = iconMoreByCard == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, IconMore>(iconMoreByCard));
    }

    public String getApplyTarget() {
        return applyTarget;
    }

    public CompiledStyleChain getHighlightChain() {
        return highlightChain;
    }

    public CompiledStyleChain getIconChain() {
        return iconChain;
    }

    public CompiledStyleChain getChartChain() {
        return chartChain;
    }

    public Map<String, IconMore> getIconMoreByCard() {
        return iconMoreByCard;
    }
}
