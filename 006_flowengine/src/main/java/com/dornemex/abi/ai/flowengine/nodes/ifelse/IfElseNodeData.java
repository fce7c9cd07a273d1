/*
 * Jackson-bound if-else settings in two shapes: a list of cases, or one flat condition list with
 * its operator. Only the cases accessor distinguishes absence, so callers can fall back to the
 * flat form when no cases were configured.
 */
package com.dornemex.abi.ai.flowengine.nodes.ifelse;

import com.dornemex.abi.ai.flowengine.condition.Condition;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

/**
 * If-else settings: the list of cases, or the older single condition list with its operator.
 */
public class IfElseNodeData extends BaseNodeData {

    /**
     * Left null when the config has no "cases" key; there is no default list.
     */
    private List<Case> cases;

    /**
     * Applies only to the flat conditions list and defaults to "and".
     */
    @JsonProperty("logical_operator")
    private String logicalOperator = "and";

    /**
     * No default, so this is null when the config has no flat conditions.
     */
    private List<Condition> conditions;

    /**
     * Wrapping in Optional lets callers tell a missing cases key (empty Optional) from an empty
     * cases list (present but empty).
     */
    public Optional<List<Case>> getCases() {
        return Optional.ofNullable(cases);
    }

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
