package com.dornemex.abi.core.engine.query.builder.impl;

import com.dornemex.abi.core.engine.query.builder.ExpressionBuilderHelper;
import com.dornemex.abi.core.engine.query.builder.FilterExpressionBuilder;
import com.dornemex.abi.core.engine.query.builder.strategy.DateFilterModeStrategy;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DateFilterMode;

/**
 * Expression builder for ContinuousDateFilter.
 * Uses Strategy pattern internally based on DateFilterMode.
 *
 * <p>Supports four filter modes:</p>
 * <ul>
 *   <li>RANGE: Exact range [from, to]</li>
 *   <li>START_FROM: From date onwards</li>
 *   <li>END_AT: Up to date</li>
 *   <li>SELECT: Discrete date selection</li>
 * </ul>
 *
 * <p>The filter is parsed with the field's {@link com.dornemex.abi.core.model.analysis.common.PartValue}
 * before the expression is built; range bounds are formatted to comparable ints via
 * {@code QueryEngineUtils.formatMillisAsDimComparableInt}.</p>
 *
 * @see ContinuousDateFilter
 */
public class ContinuousDateFilterExpressionBuilder implements FilterExpressionBuilder {

    /**
     * Returns null when the filter adds no condition, that is when the strategy built none.
     */
    @Override
    public String buildExpression(AbstractAnalyticalFilter filter, String fieldExp, AnalyticalField field) {
        // Any other filter type fails here with a ClassCastException.
        ContinuousDateFilter cf = (ContinuousDateFilter) filter;
        // Parse dates using field's partValue
        cf.parseForBeforeRun(field != null ? field.getPartValue() : null);

        DateFilterMode mode = cf.getFilterMode();
        DateFilterModeStrategy strategy = DateFilterModeStrategy.fromMode(mode);
        // The result may be null, for example an empty SELECT in exclude mode. The modifiers below
        // are applied only to a non-null result.
        String result = strategy.buildExpression(cf, fieldExp, field);

        // Handle exclude and containNull modifiers using shared helper methods
        if (result != null) {
            // Exclude is checked before containNull, so the two wrappers are never combined.
            if (cf.isExclude() && cf.isContainNull()) {
                // EXCLUDE + CONTAIN_NULL combination: the null rows are kept
                return ExpressionBuilderHelper.wrapContainNull(result, fieldExp, true);
            }
            if (cf.isExclude()) {
                result = ExpressionBuilderHelper.wrapExclude(result, fieldExp, true);
            } else if (cf.isContainNull()) {
                result = ExpressionBuilderHelper.wrapContainNull(result, fieldExp, true);
            }
        }

        return result;
    }
}
