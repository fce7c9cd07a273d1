/*
 * Base for a filter's selected values after they are narrowed to the available scope, tagged by a
 * type string that each subclass sets. The discrete form holds the selected strings; the
 * continuous form holds a lower and an upper bound.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

import java.math.BigDecimal;
import java.util.List;

/**
 * 被可选范围收缩后的筛选选中值
 */
public abstract class AbstractScopeLimitedSelectedValues {

    /**
     * These tag texts equal the constants of the same names in AbstractPreparedValue.
     */
    public static final String TYPE_DISCRETE = "discrete";
    public static final String TYPE_CONTINUOUS = "continuous";

    private String type;

    protected AbstractScopeLimitedSelectedValues(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 离散筛选收缩后的选中值
     */
    public static class DiscreteScopeLimitedSelectedValues extends AbstractScopeLimitedSelectedValues {
        private List<String> selected;

        public DiscreteScopeLimitedSelectedValues(List<String> selected) {
            super(TYPE_DISCRETE);
            // The list is stored as given, not copied.
            this.selected = selected;
        }

        public List<String> getSelected() {
            return selected;
        }
    }

    /**
     * 连续筛选收缩后的上下限
     */
    public static class ContinuousScopeLimitedSelectedValues extends AbstractScopeLimitedSelectedValues {
        private BigDecimal floor;
        private BigDecimal ceiling;

        public ContinuousScopeLimitedSelectedValues(BigDecimal floor, BigDecimal ceiling) {
            super(TYPE_CONTINUOUS);
            // Neither bound is checked, so either may be null and floor is not required to be
            // below ceiling.
            this.floor = floor;
            this.ceiling = ceiling;
        }

        public BigDecimal getFloor() {
            return floor;
        }

        public BigDecimal getCeiling() {
            return ceiling;
        }
    }
}
