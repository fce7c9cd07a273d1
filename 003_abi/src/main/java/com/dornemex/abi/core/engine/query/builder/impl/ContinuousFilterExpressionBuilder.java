package com.dornemex.abi.core.engine.query.builder.impl;

import com.dornemex.abi.core.engine.query.builder.ExpressionBuilderHelper;
import com.dornemex.abi.core.engine.query.builder.FilterExpressionBuilder;
import com.dornemex.abi.core.engine.query.builder.strategy.ContinuousFilterModeStrategy;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.ContinuousFilterMode;

/**
 * Expression builder for ContinuousFilter.
 * Uses Strategy pattern internally based on ContinuousFilterMode.
 *
 * <p>Supports three filter modes for numeric range filtering:</p>
 * <ul>
 *   <li>RANGE: Exact range [floor, ceiling]</li>
 *   <li>AT_MOST: Up to ceiling value</li>
 *   <li>AT_LEAST: From floor value</li>
 * </ul>
 *
 * <p>Note: this builder does not apply EXCLUDE logic (unlike DiscreteFilter).</p>
 *
 * @see ContinuousFilter
 */
public class ContinuousFilterExpressionBuilder implements FilterExpressionBuilder {
    /**
     * Returns null when the bound that the mode needs is missing. Only containNull is applied; the
     * exclude flag is never read here.
     */
    @Override
    public String buildExpression(AbstractAnalyticalFilter filter, String fieldExp, AnalyticalField field) {
        // Any other filter type fails here with a ClassCastException.
        ContinuousFilter cf = (ContinuousFilter) filter;

        ContinuousFilterMode mode = cf.getFilterMode();
        ContinuousFilterModeStrategy strategy = ContinuousFilterModeStrategy.fromMode(mode);
        String result = strategy.buildExpression(cf, fieldExp);

        // A skipped filter stays skipped. It is not widened into a bare null check even when
        // containNull is set.
        if (result == null) {
            return null;
        }

        // Handle containNull modifier using shared helper method
        if (cf.isContainNull()) {
            // NULL rows then match in addition to the numeric condition.
            result = ExpressionBuilderHelper.wrapContainNull(result, fieldExp, true);
        }

        return result;
    }
}
