/*
 * Immutable holder of a parallel group's id and the node where its branches join. Both values are
 * set once in the constructor and are only read afterwards.
 */
package com.dornemex.abi.ai.flowengine.runtime;

/**
 * Branches that leave one node together and run side by side. endToNodeId is the first node where
 * all of them meet again, null when they do not meet.
 */
public class GraphParallel {

    private final String id;
    private final String endToNodeId;

    public GraphParallel(String id, String endToNodeId) {
        this.id = id;
        this.endToNodeId = endToNodeId;
    }

    public String getId() {
        return id;
    }

    public String getEndToNodeId() {
        return endToNodeId;
    }
}
