/*
 * Immutable value object carrying the settings a graph is set up with; each field is set once in
 * the constructor and only read afterwards. The graph configuration map keeps the same reference
 * passed in, so changes made to that map elsewhere are visible here.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import java.util.Map;

public class GraphInitParams {

    private final String workflowType;
    private final String workflowId;
    private final Map<String, Object> graphConfig;
    private final String userId;
    private final int callDepth;

    public GraphInitParams(String workflowType, String workflowId, Map<String, Object> graphConfig, String userId, int callDepth) {
        this.workflowType = workflowType;
        this.workflowId = workflowId;
        this.graphConfig = graphConfig;
        this.userId = userId;
        this.callDepth = callDepth;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Map<String, Object> getGraphConfig() {
        return graphConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getCallDepth() {
        return callDepth;
    }
}
