package com.dornemex.abi.core.engine.query.builder.impl;

import com.dornemex.abi.core.engine.query.builder.FilterExpressionBuilder;
import com.dornemex.abi.core.engine.query.builder.strategy.DiscreteFilterModeStrategy;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DiscreteFilterMode;

/**
 * Expression builder for DiscreteFilter.
 * Uses Strategy pattern internally based on DiscreteFilterMode.
 *
 * <p>Supports two filter modes:</p>
 * <ul>
 *   <li>SELECT: Select discrete values with IN/NOT IN logic</li>
 *   <li>WILDCARD: Wildcard pattern matching (contains, startsWith, etc.)</li>
 * </ul>
 *
 * <p>SELECT mode supports exclude and selected NULL values.</p>
 *
 * @see DiscreteFilter
 */
public class DiscreteFilterExpressionBuilder implements FilterExpressionBuilder {

    /**
     * Returns null when the strategy drops the filter: an empty exclude selection, or a wildcard
     * condition that needs a value but has none.
     */
    @Override
    public String buildExpression(AbstractAnalyticalFilter filter, String fieldExp, AnalyticalField field) {
        DiscreteFilter df = (DiscreteFilter) filter;

        DiscreteFilterMode mode = df.getFilterMode();
        // A null mode falls back to SELECT.
        DiscreteFilterModeStrategy strategy = DiscreteFilterModeStrategy.fromMode(mode);

        // For SELECT mode, the strategy handles exclude and NULL values internally,
        // so wrapExclude/wrapContainNull is NOT called here
        // Wildcard mode carries its EXCLUDE semantics in WildcardConditionStrategy
        return strategy.buildExpression(df, fieldExp, field);
    }
}
