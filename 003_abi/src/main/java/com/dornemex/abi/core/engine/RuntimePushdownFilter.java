/*
 * Marks a runtime field filter to be pushed down to the database layer, and is the only type that
 * QueryPlanCreator.addFilter turns into a filter.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;

/**
 * @description 下推DB层的场景
 */
class RuntimePushdownFilter extends AbstractRuntimeFilter implements AbstractRuntimeFilter.IRuntimePushdownFilter {
    public RuntimePushdownFilter(AnalyticalField field, AbstractAnalyticalFilter filter) {
        super(field, filter);
    }
}
