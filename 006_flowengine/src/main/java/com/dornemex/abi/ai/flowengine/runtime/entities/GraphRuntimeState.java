/*
 * Holds the mutable state of one graph run: the variable pool and start time given at
 * construction, plus a token counter, an outputs map, a step counter and the route state that
 * records node executions, all read and replaced through plain accessors.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import com.dornemex.abi.ai.flowengine.variable.VariablePool;

import java.util.HashMap;
import java.util.Map;

public class GraphRuntimeState {

    private VariablePool variablePool;

    private long startAt;

    private int totalTokens = 0;

    /**
     * Starts as an empty map. The getter returns this same instance, so callers can add entries in
     * place, while the setter swaps in a different map.
     */
    private Map<String, Object> outputs = new HashMap<>();

    private int nodeRunSteps = 0;

    /**
     * Starts empty, so a fresh run can record node states without first calling the setter.
     */
    private RuntimeRouteState nodeRunState = new RuntimeRouteState();

    public GraphRuntimeState(VariablePool variablePool, long startAt) {
        this.variablePool = variablePool;
        this.startAt = startAt;
    }

    public VariablePool getVariablePool() {
        return variablePool;
    }

    public void setVariablePool(VariablePool variablePool) {
        this.variablePool = variablePool;
    }

    public long getStartAt() {
        return startAt;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public int getNodeRunSteps() {
        return nodeRunSteps;
    }

    public void setNodeRunSteps(int nodeRunSteps) {
        this.nodeRunSteps = nodeRunSteps;
    }

    public RuntimeRouteState getNodeRunState() {
        return nodeRunState;
    }

    public void setNodeRunState(RuntimeRouteState nodeRunState) {
        this.nodeRunState = nodeRunState;
    }
}
