/*
 * Group of sub-conditions joined by a logical operator, bound from JSON where logical_operator
 * maps to logicalOperator.
 */
package com.dornemex.abi.ai.flowengine.condition;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class SubVariableCondition {

    @JsonProperty("logical_operator")
    private String logicalOperator;
    private List<SubCondition> conditions;

    // Getter methods (can be auto-generated)
    public String getLogicalOperator() {
        return logicalOperator;
    }

    public List<SubCondition> getConditions() {
        return conditions;
    }

    // Setter methods (can be auto-generated)
    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public void setConditions(List<SubCondition> conditions) {
        // Null becomes an empty mutable list, so conditions is never null after this setter runs.
        this.conditions = conditions != null ? conditions : new ArrayList<>();
    }

    /**
     * Appends to the current list. The list starts null, so setConditions or deserialization must
     * fill it first, and any list passed in must accept additions.
     */
    public void addCondition(SubCondition condition) {
        this.conditions.add(condition);
    }
}
