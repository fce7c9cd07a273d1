/*
 * Loop node data holding the start node id, which Jackson binds from key startNodeId.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

public class BaseLoopNodeData extends BaseNodeData {
    private String startNodeId;

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
}
