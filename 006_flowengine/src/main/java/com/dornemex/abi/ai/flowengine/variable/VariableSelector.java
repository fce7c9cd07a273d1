/*
 * Pairs a placeholder name with the list of path elements used to look up a value. Jackson reads
 * and writes that list under the JSON key "value_selector". Builder collects both fields and
 * passes them to the two-argument constructor.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 *
 * 封装变量选择器的属性信息。
 *
 */
public class VariableSelector {
    private String variable;
    @JsonProperty("value_selector")
    private List<String> valueSelector;

    public VariableSelector() {
    }

    /**
     * Both values are kept by reference, and the list is not copied.
     */
    public VariableSelector(String variable, List<String> valueSelector) {
        this.variable = variable;
        this.valueSelector = valueSelector;
    }

    public String getVariable() {
        return variable;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }

    public static class Builder {
        private String variable;
        private List<String> valueSelector;

        public Builder variable(String variable) {
            this.variable = variable;
            return this;
        }

        public Builder valueSelector(List<String> valueSelector) {
            this.valueSelector = valueSelector;
            return this;
        }

        public VariableSelector build() {
            return new VariableSelector(variable, valueSelector);
        }
    }

    @Override
    public String toString() {
        return "VariableSelector{" +
                "variable='" + variable + '\'' +
                ", valueSelector=" + valueSelector +
                '}';
    }
}
