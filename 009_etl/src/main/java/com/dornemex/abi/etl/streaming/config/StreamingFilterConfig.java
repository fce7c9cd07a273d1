/*
 * Holds a streaming filter's conditions as an ordered list. Each item names a field, a comparison
 * operator, a value, and the logical operator that links it to the result built from the items
 * before it.
 */
package com.dornemex.abi.etl.streaming.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter settings: conditions evaluated left to right, each joined to the previous result by its
 * logical operator (AND unless OR).
 */
public class StreamingFilterConfig {

    /**
     * The list starts empty so addFilterItem can be used straight away. Replacing it with null
     * through the setter makes a later add throw NullPointerException.
     */
    private List<FilterItem> filterItems = new ArrayList<>();

    public List<FilterItem> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<FilterItem> filterItems) {
        this.filterItems = filterItems;
    }

    /**
     * Returning this allows the calls to be chained.
     */
    public StreamingFilterConfig addFilterItem(FilterItem item) {
        filterItems.add(item);
        return this;
    }

    public static class FilterItem {
        private String field;
        private String operator;
        private Object value;
        private String logicalOperator;

        public FilterItem() {
        }

        /**
         * This constructor leaves the logical operator null, which does not read as OR, so such
         * items join with AND. For example, (a > 1) followed by (b = 2, OR) matches when a > 1 or
         * b = 2.
         */
        public FilterItem(String field, String operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogicalOperator() {
            return logicalOperator;
        }

        public void setLogicalOperator(String logicalOperator) {
            this.logicalOperator = logicalOperator;
        }
    }
}
