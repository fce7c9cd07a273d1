/*
 * Single key-based comparison inside a sub-variable condition. It is bound from JSON, where
 * comparison_operator maps to the camel-case field and key and value keep their own names.
 */
package com.dornemex.abi.ai.flowengine.condition;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SubCondition {
    private String key;

    @JsonProperty("comparison_operator")
    private String comparisonOperator;
    /**
     * Untyped, so JSON may supply a string, number or list.
     */
    private Object value;

    // Getter and setter methods (can be auto-generated)
    public String getKey() {
        return key;
    }

    public String getComparisonOperator() {
        return comparisonOperator;
    }

    public Object getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
