package com.dornemex.abi.ai.flowengine.condition;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One comparison of a pool variable, read from snake_case JSON. value may be a template string, a
 * list for "in" and "all of", or a number.
 */
public class Condition {

    @JsonProperty("variable_selector")
    private List<String> variableSelector;

    @JsonProperty("comparison_operator")
    private String comparisonOperator;

    private Object value;

    @JsonProperty("sub_variable_condition")
    private SubVariableCondition subVariableCondition;

    // Method to get variableSelector
    public List<String> getVariableSelector() {
        return variableSelector;
    }

    // Method to get operator
    public String getComparisonOperator() {
        return comparisonOperator;
    }

    // Method to get value
    public Object getValue() {
        return value;
    }

    // Method to get subVariableCondition
    public SubVariableCondition getSubVariableCondition() {
        return subVariableCondition;
    }

    // Method to set variableSelector
    public void setVariableSelector(List<String> variableSelector) {
        // A null argument becomes an empty list. The getter can still return null if this setter
        // never ran.
        this.variableSelector = variableSelector != null ? variableSelector : new ArrayList<>();
    }

    // Method to set operator
    public void setComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    // Method to set value
    public void setValue(Object value) {
        this.value = value;
    }

    // Method to set subVariableCondition
    public void setSubVariableCondition(SubVariableCondition subVariableCondition) {
        this.subVariableCondition = subVariableCondition;
    }
}
