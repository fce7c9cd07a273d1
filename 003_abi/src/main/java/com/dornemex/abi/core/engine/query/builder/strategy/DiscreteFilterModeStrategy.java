package com.dornemex.abi.core.engine.query.builder.strategy;

import com.dornemex.abi.core.engine.query.builder.ExpressionBuilderHelper;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DiscreteFilterMode;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategy enum for DiscreteFilter modes.
 * Implements the Strategy pattern to eliminate nested switch statements.
 *
 * <p>Each mode provides a specific implementation for building expressions:</p>
 * <ul>
 *   <li>SELECT: IN format for discrete value selection</li>
 *   <li>WILDCARD: Uses {@link WildcardConditionStrategy} for string matching</li>
 * </ul>
 */
public enum DiscreteFilterModeStrategy {

    /**
     * Applies exclude and NULL selection itself, so callers must not wrap the result again. Null
     * or empty entries stand for the NULL member.
     */
    SELECT {
        @Override
        public String buildExpression(DiscreteFilter df, String fieldExp, AnalyticalField field) {
            List<String> selecteds = df.getSelecteds();
            // - Exclude: empty => no restriction (drop filter)
            // - Include: empty => match nothing => use fallback "1<>1"
            if (CollectionUtils.isEmpty(selecteds)) {
                // Excluding nothing leaves every row.
                if (df.isExclude()) {
                    return null;
                }
                // The always-false condition means an include with nothing selected returns no
                // rows.
                return "1<>1";
            }

            boolean containsNull = false;
            List<String> nonNulls = new ArrayList<>(selecteds.size());
            for (String selected : selecteds) {
                // Repeated NULL entries collapse into a single flag.
                if (StringUtils.isEmpty(selected)) {
                    containsNull = true;
                    continue;
                }
                nonNulls.add(selected);
            }

            // All elements are NULL:
            // - include mode: match the null group (IS NULL)
            // - exclude mode: exclude the null group (NOT NULL)
            if (nonNulls.isEmpty()) {
                return df.isExclude() ? "notnull(" + fieldExp + ")" : "isnull(" + fieldExp + ")";
            }

            // Build the non-null match expression first
            String matchNonNull;
            if (nonNulls.size() == 1) {
                // Values are formatted per field through getFormatFilterExp. The "<>" branch below
                // formats them the same way so both compare alike.
                String value = ExpressionBuilderHelper.getFormatFilterExp(nonNulls.get(0), field);
                matchNonNull = fieldExp + " = " + value;
            } else {
                int limit = QueryEngineUtils.getInMemberLimit();
                // Splits the values into IN clauses of at most limit members joined by OR.
                matchNonNull = ExpressionBuilderHelper.splitInClausesWithOr(nonNulls, fieldExp, field, limit);
            }

            // Include both non-NULL values and NULL when NULL is selected
            String includeExpr = containsNull
                    ? "OR(" + matchNonNull + ", isnull(" + fieldExp + "))"
                    : matchNonNull;

            if (!df.isExclude()) {
                return includeExpr;
            }

            // Exclude mode:
            // - If NULL isn't selected for exclusion, exclude only the matched values.
            // - If NULL is selected for exclusion, exclude the entire include set (including NULL).
            if (!containsNull) {
                if (nonNulls.size() == 1) {
                    String value = ExpressionBuilderHelper.getFormatFilterExp(nonNulls.get(0), field);
                    return fieldExp + " <> " + value;
                }
                return "NOT(" + matchNonNull + ")";
            }

            // Example: exclude with ["A", ""] gives NOT(OR(<match A>, isnull(f))), which removes
            // both A and NULL rows.
            return "NOT(" + includeExpr + ")";
        }
    },

    /**
     * The condition name picks the operator; unknown or empty names fall back to Include.
     */
    WILDCARD {
        @Override
        public String buildExpression(DiscreteFilter df, String fieldExp, AnalyticalField field) {
            WildcardConditionStrategy condition = WildcardConditionStrategy.fromConditionName(df.getWildcardCondition());
            // IsNull/IsNotNull conditions do not require wildcardValue; others skip the filter without it
            if (condition != WildcardConditionStrategy.IsNull &&
                    condition != WildcardConditionStrategy.IsNotNull &&
                    StringUtils.isEmpty(df.getWildcardValue())) {
                // A missing value drops the filter instead of building a condition around an empty
                // literal.
                return null;
            }
            return condition.buildExpression(fieldExp, df.getWildcardValue());
        }
    };

    public abstract String buildExpression(DiscreteFilter df, String fieldExp, AnalyticalField field);

    /**
     * Factory method to get strategy by mode.
     * Defaults to SELECT if mode is null or not matched.
     *
     * @param mode filter mode, may be null
     * @return corresponding strategy instance, never null
     */
    public static DiscreteFilterModeStrategy fromMode(DiscreteFilterMode mode) {
        if (mode == null) return SELECT;
        switch (mode) {
            case WILDCARD:
                return WILDCARD;
            default:
                return SELECT;
        }
    }
}
