package com.dornemex.abi.core.engine.query.builder.strategy;

import com.dornemex.abi.core.engine.query.builder.ExpressionBuilderHelper;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DateFilterMode;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategy enum for ContinuousDateFilter modes.
 * Implements the Strategy pattern to handle different filter modes (RANGE, START_FROM, END_AT, SELECT).
 *
 * <ul>
 *   <li>RANGE: Exact range check (field >= start AND field <= end)</li>
 *   <li>START_FROM: From date onwards (field >= start)</li>
 *   <li>END_AT: Up to date (field <= end)</li>
 *   <li>SELECT: Discrete date selection (IN format)</li>
 * </ul>
 */
public enum DateFilterModeStrategy {

    /**
     * Both ends are inclusive. A missing relative date or millis value becomes 0L and is still
     * formatted, so this mode never returns null.
     */
    RANGE {
        @Override
        public String buildExpression(ContinuousDateFilter cf, String fieldExp, AnalyticalField field) {
            PartValue partValue = field != null ? field.getPartValue() : null;
            // 0L is formatted like any other epoch value, so the bound it produces still takes
            // part in the comparison.
            long fromMs = (cf.getRelativeFrom() != null && cf.getRelativeFrom().getDateMs() != null)
                    ? cf.getRelativeFrom().getDateMs().longValue() : 0L;
            long toMs = (cf.getRelativeTo() != null && cf.getRelativeTo().getDateMs() != null)
                    ? cf.getRelativeTo().getDateMs().longValue() : 0L;
            // Both bounds use the field's part value, so they compare on the same scale as the
            // dimension key.
            int from = formatTimestamp(fromMs, partValue);
            int to = formatTimestamp(toMs, partValue);
            return "AND(" + fieldExp + " >= " + from + ", " + fieldExp + " <= " + to + ")";
        }
    },

    START_FROM {
        @Override
        public String buildExpression(ContinuousDateFilter cf, String fieldExp, AnalyticalField field) {
            PartValue partValue = field != null ? field.getPartValue() : null;
            long fromMs = (cf.getRelativeFrom() != null && cf.getRelativeFrom().getDateMs() != null)
                    ? cf.getRelativeFrom().getDateMs().longValue() : 0L;
            int from = formatTimestamp(fromMs, partValue);
            return fieldExp + " >= " + from;
        }
    },

    END_AT {
        @Override
        public String buildExpression(ContinuousDateFilter cf, String fieldExp, AnalyticalField field) {
            PartValue partValue = field != null ? field.getPartValue() : null;
            long toMs = (cf.getRelativeTo() != null && cf.getRelativeTo().getDateMs() != null)
                    ? cf.getRelativeTo().getDateMs().longValue() : 0L;
            int to = formatTimestamp(toMs, partValue);
            return fieldExp + " <= " + to;
        }
    },

    /**
     * Applies exclude and NULL selection itself. Empty tokens, and tokens that normalize to empty,
     * count as a NULL selection.
     */
    SELECT {
        @Override
        public String buildExpression(ContinuousDateFilter cf, String fieldExp, AnalyticalField field) {
            List<String> dates = cf.getSelectedDates();

            // Empty selection handling:
            // - Exclude: no restriction
            // - Include: full-value is no restriction
            // - Include otherwise: match nothing, use fallback "1<>1"
            if (CollectionUtils.isEmpty(dates)) {
                // Excluding nothing leaves every row, so no condition is added.
                if (cf.isExclude()) {
                    return null;
                }
                // A full-value include selects everything, so no condition is added.
                if (cf.isFullValue()) {
                    return null;
                }
                // "1<>1" is always false, so an include with nothing selected returns no rows.
                return "1<>1";
            }

            PartValue pv = field != null ? field.getPartValue() : null;
            boolean containsDateNull = false;
            List<String> sqlValues = new ArrayList<>(dates.size());
            for (String d : dates) {
                if (StringUtils.isEmpty(d)) {
                    containsDateNull = true;
                    continue;
                }
                // Normalization uses the field's part value. A token that normalizes to empty is
                // counted as NULL, not silently dropped.
                String norm = ExpressionBuilderHelper.normalizeContinuousDateSelectToken(pv, d);
                if (StringUtils.isEmpty(norm)) {
                    containsDateNull = true;
                    continue;
                }
                sqlValues.add(norm);
            }

            // No usable values left:
            // - If a NULL/invalid token was seen: keep IS NULL / NOT NULL semantics
            // - Otherwise: treat like empty selection
            if (sqlValues.isEmpty()) {
                if (!containsDateNull) {
                    if (cf.isExclude()) {
                        return null;
                    }
                    if (cf.isFullValue()) {
                        return null;
                    }
                    return "1<>1";
                }
                // Only NULL tokens remain, so the filter matches or excludes just the null group.
                return cf.isExclude() ? "notnull(" + fieldExp + ")" : "isnull(" + fieldExp + ")";
            }

            String inOrEqInclude;
            // A single value uses "=" instead of IN.
            if (sqlValues.size() == 1) {
                inOrEqInclude = fieldExp + " = " + sqlValues.get(0);
            } else {
                // Paginate IN clauses when exceeding member limit
                int limit = QueryEngineUtils.getInMemberLimit();
                // Example: with limit 1000 and 2500 values, this builds three IN clauses of 1000,
                // 1000 and 500 joined by OR. A limit of 0 or less disables splitting.
                if (limit > 0 && sqlValues.size() > limit) {
                    List<String> inClauses = new ArrayList<>();
                    for (int i = 0; i < sqlValues.size(); i += limit) {
                        int end = Math.min(i + limit, sqlValues.size());
                        String values = ExpressionBuilderHelper.join(sqlValues.subList(i, end));
                        inClauses.add("IN(" + fieldExp + ", " + values + ")");
                    }
                    inOrEqInclude = inClauses.size() > 1
                            ? "OR(" + ExpressionBuilderHelper.join(inClauses) + ")"
                            : inClauses.get(0);
                } else {
                    inOrEqInclude = "IN(" + fieldExp + ", " + ExpressionBuilderHelper.join(sqlValues) + ")";
                }
            }

            // Include both non-NULL values and NULL when a NULL token is part of the selection
            String includeExpr = containsDateNull
                    ? "OR(" + inOrEqInclude + ", isnull(" + fieldExp + "))"
                    : inOrEqInclude;

            if (!cf.isExclude()) {
                return includeExpr;
            }

            // Exclude without a NULL token: negate the non-null match only
            if (!containsDateNull) {
                // Excluding a single value uses "<>" rather than NOT around "=".
                if (sqlValues.size() == 1) {
                    return fieldExp + " <> " + sqlValues.get(0);
                }
                // NOT wraps the whole OR of IN chunks, so a row is kept only if it falls in none
                // of them.
                return "NOT(" + inOrEqInclude + ")";
            }

            // Exclude with a NULL token: exclude both the values and NULL
            return "NOT(" + includeExpr + ")";
        }
    };

    /**
     * Returns null when the filter adds no restriction.
     */
    public abstract String buildExpression(ContinuousDateFilter cf, String fieldExp, AnalyticalField field);

    /**
     * Format epoch millis to the integer dimension key in the query engine.
     */
    private static int formatTimestamp(long timestamp, PartValue partValue) {
        // A null part value is passed on as a null name; QueryEngineUtils then decides the format.
        String name = (partValue == null) ? null : partValue.name();
        return QueryEngineUtils.formatMillisAsDimComparableInt(name, timestamp);
    }

    /**
     * Factory method to get strategy by mode.
     * Defaults to RANGE if mode is null or not matched.
     *
     * @param mode the filter mode
     * @return corresponding strategy instance
     */
    public static DateFilterModeStrategy fromMode(DateFilterMode mode) {
        // Null and unmatched modes fall back to RANGE.
        if (mode == null) return RANGE;
        switch (mode) {
            case START_FROM:
                return START_FROM;
            case END_AT:
                return END_AT;
            case SELECT:
                return SELECT;
            default:
                return RANGE;
        }
    }
}
