package com.dornemex.abi.core.engine.query.builder.strategy;

import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.ContinuousFilterMode;
import com.dornemex.abi.util.LogUtil;

/**
 * Strategy enum for ContinuousFilter modes.
 * Implements the Strategy pattern to handle different filter modes (RANGE, AT_MOST, AT_LEAST).
 *
 * <p>Each mode provides a specific implementation for building expressions:</p>
 * <ul>
 *   <li>RANGE: AND(field >= floor or > floor, field <= ceiling or < ceiling)</li>
 *   <li>AT_MOST: Up to ceiling (field <= ceiling or < ceiling)</li>
 *   <li>AT_LEAST: From floor (field >= floor or > floor)</li>
 * </ul>
 *
 * <p>Note: no EXCLUDE logic is applied here (unlike DiscreteFilter).</p>
 */
public enum ContinuousFilterModeStrategy {

    /**
     * Needs both bounds; a one-sided range must use AT_MOST or AT_LEAST. Example: floor 10
     * inclusive and ceiling 20 exclusive give "AND(f >= 10, f < 20)".
     */
    RANGE {
        @Override
        public String buildExpression(ContinuousFilter cf, String fieldExp) {
            // A missing bound drops the whole filter with a warning instead of building a
            // one-sided condition.
            if (cf.getFloor() == null || cf.getCeiling() == null) {
                LogUtil.warn("ContinuousFilterModeStrategy.RANGE: requires both floor and ceiling, skipping filter");
                return null;
            }
            String floorOp = cf.isFloorInclusive() ? " >= " : " > ";
            String ceilingOp = cf.isCeilingInclusive() ? " <= " : " < ";
            // Bounds are concatenated through their string form without quotes, so they must
            // render as numeric literals.
            return "AND(" + fieldExp + floorOp + cf.getFloor() + ", " +
                    fieldExp + ceilingOp + cf.getCeiling() + ")";
        }
    },

    AT_MOST {
        @Override
        public String buildExpression(ContinuousFilter cf, String fieldExp) {
            if (cf.getCeiling() == null) {
                LogUtil.warn("ContinuousFilterModeStrategy.AT_MOST: requires ceiling, skipping filter");
                return null;
            }
            String op = cf.isCeilingInclusive() ? " <= " : " < ";
            return fieldExp + op + cf.getCeiling();
        }
    },

    AT_LEAST {
        @Override
        public String buildExpression(ContinuousFilter cf, String fieldExp) {
            if (cf.getFloor() == null) {
                LogUtil.warn("ContinuousFilterModeStrategy.AT_LEAST: requires floor, skipping filter");
                return null;
            }
            String op = cf.isFloorInclusive() ? " >= " : " > ";
            return fieldExp + op + cf.getFloor();
        }
    };

    /**
     * Returns the condition, or null when a required bound is null.
     */
    public abstract String buildExpression(ContinuousFilter cf, String fieldExp);

    /**
     * Factory method to get strategy by mode.
     * Defaults to RANGE if mode is null or not matched.
     *
     * @param mode filter mode, may be null
     * @return corresponding strategy instance, never null
     */
    public static ContinuousFilterModeStrategy fromMode(ContinuousFilterMode mode) {
        // Null and unmatched modes fall back to RANGE, which then requires both bounds.
        if (mode == null) return RANGE;
        switch (mode) {
            case AT_MOST:
                return AT_MOST;
            case AT_LEAST:
                return AT_LEAST;
            default:
                return RANGE;
        }
    }
}
