/*
 * Final-field holder for one processConditions call. It keeps the combined verdict, one boolean
 * per evaluated condition, and the compared values for every evaluated condition except exists
 * checks.
 */
package com.dornemex.abi.ai.flowengine.condition;

import java.util.List;
import java.util.Map;

public class ConditionResult {

    /**
     * The lists are stored as passed, not copied, so callers share them with whoever built this
     * result.
     */
    private final List<Map<String, Object>> inputConditions;
    private final List<Boolean> groupResults;
    private final boolean finalResult;

    public ConditionResult(List<Map<String, Object>> inputConditions, List<Boolean> groupResults, boolean finalResult) {
        this.inputConditions = inputConditions;
        this.groupResults = groupResults;
        this.finalResult = finalResult;
    }


    public List<Map<String, Object>> getInputConditions() {
        return inputConditions;
    }

    public List<Boolean> getGroupResults() {
        return groupResults;
    }

    public boolean isFinalResult() {
        return finalResult;
    }
}
