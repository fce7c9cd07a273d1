/*
 * Forwards main and subtotal aggregation requests to an IAggregatingCapabilityDataSource, along
 * with the runtime filters from initFilters. It also works out, once, which measure indexes cannot
 * have subtotals pushed down. execSubtotal passes that cached set unchanged, so
 * checkSubtotalSupported must run first or null is passed.
 */
package com.dornemex.abi.core.engine.pushdown;

import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 聚合能力，主要涉及以下维度的数据计算
 * 一、明细 或 明细+汇总
 * 二、小计 或 小计+总计
 */
public class AggregatingCapability {

    /**
     * These are two distinct empty instances, so NONE and ALL differ only by reference identity.
     */
    public static final Set<Integer> SUBTOTAL_INTERCEPTED_NONE = new HashSet<>(0); //无中断的度量
    public static final Set<Integer> SUBTOTAL_INTERCEPTED_ALL = new HashSet<>(0);//全部度量均中断

    private IAggregatingCapabilityDataSource _aggregatingCapability;
    private List<AbstractRuntimeFilter> _filters;
    //考虑中断的度量索引集合
    private Set<Integer> _subtotalIntercepted = null;

    public AggregatingCapability(IAggregatingCapabilityDataSource aggregatingCapabilityDataSource) {
        this._aggregatingCapability = aggregatingCapabilityDataSource;
    }

    public void initFilters(List<AbstractRuntimeFilter> filters) {
        this._filters = filters;
    }

    /**
     * 全量下推聚合请求
     *
     * @param mainCuboid
     */
    public void execMain(Cuboid mainCuboid) {
        // Passes whatever initFilters stored, which is null if initFilters was never called.
        this._aggregatingCapability.execMain(mainCuboid, this._filters);
    }

    /**
     * 全量下推小计请求
     *
     * @param dimTag
     * @param subCuboid
     */
    public void execSubtotal(boolean[] dimTag, Cuboid subCuboid) {
        this._aggregatingCapability.execSubtotal(dimTag, _subtotalIntercepted, subCuboid, this._filters);
    }

    /**
     * 获取小计能力标记，即考虑中断的度量索引集合；
     * 无中断时返回 SUBTOTAL_INTERCEPTED_NONE，全部中断时返回 SUBTOTAL_INTERCEPTED_ALL
     *
     * @param mainCuboid
     */
    public Set<Integer> checkSubtotalSupported(Cuboid mainCuboid) {

        // Computed on the first call only; later calls return the cached set whatever cuboid is
        // given.
        if (_subtotalIntercepted == null) {
            _subtotalIntercepted = new HashSet<>();

            boolean all = true;
            List<AnalyticalField> measures = mainCuboid.getMeasureFields();
            for (int i = 0; i < measures.size(); i++) {
                AnalyticalField field = measures.get(i);

                //未设置自定义汇总时，
                //不支持 计算聚合项目的一些聚合（如：去重计数，中位数）
                boolean intercepted = false;
                // A measure is cut off only when it has no custom total and uses CNTD or MEDIAN;
                // for example, [SUM, CNTD, MEDIAN with custom total] gives {1}.
                if (field.getTotalUsing() == null) {
                    Aggregation aggregation = field.getAggregation();
                    if (aggregation == Aggregation.CNTD ||
                            aggregation == Aggregation.MEDIAN) {
                        _subtotalIntercepted.add(i);
                        intercepted = true;
                    }
                }

                if (!intercepted) {
                    all = false;
                }
            }

            // The empty check comes before all, so a cuboid with no measures yields NONE, not ALL;
            // [CNTD, MEDIAN] gives {0,1} and becomes ALL.
            if (_subtotalIntercepted.size() == 0) {
                _subtotalIntercepted = SUBTOTAL_INTERCEPTED_NONE;
            } else if (all) {
                _subtotalIntercepted = SUBTOTAL_INTERCEPTED_ALL;
            }
        }

        return _subtotalIntercepted;
    }

}
