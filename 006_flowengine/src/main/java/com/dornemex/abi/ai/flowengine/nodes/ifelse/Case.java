/*
 * Jackson-bound data for one if-else branch: an id plus a condition list joined by one logical
 * operator. Graph turns a non-"source" edge handle into a branch condition, which is how a
 * matching case id selects its outgoing edge.
 */
package com.dornemex.abi.ai.flowengine.nodes.ifelse;

import com.dornemex.abi.ai.flowengine.condition.Condition;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One branch of an if-else node; its case id is the handle of the edge it leads along.
 */
public class Case {

    @JsonProperty("case_id")
    private String caseId;

    /**
     * Defaults to "and" when the config omits logical_operator. The value is kept as a plain
     * string, and its meaning is decided by whoever evaluates the case.
     */
    @JsonProperty("logical_operator")
    private String logicalOperator = "and";

    /**
     * Defaults to an empty list, so a case without conditions still returns a non-null list unless
     * the config sets null.
     */
    private List<Condition> conditions = new ArrayList<>();

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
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
