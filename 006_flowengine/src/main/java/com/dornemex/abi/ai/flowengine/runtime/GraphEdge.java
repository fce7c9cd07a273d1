package com.dornemex.abi.ai.flowengine.runtime;

import com.dornemex.abi.ai.flowengine.condition.RunCondition;

/**
 * The GraphEdge class represents an edge in the graph, connecting a source node to a target node,
 * with an optional run condition that determines if the edge should be traversed.
 */
public class GraphEdge {

    private String sourceNodeId;
    private String targetNodeId;
    private RunCondition runCondition;

    /**
     * There are no setters, so an edge is fixed once built. runCondition may be null, and node ids
     * are stored without checking that the nodes exist.
     */
    public GraphEdge(String sourceNodeId, String targetNodeId, RunCondition runCondition) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.runCondition = runCondition;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public RunCondition getRunCondition() {
        return runCondition;
    }

}
