/*
 * Iteration node data, adding the id of the node where the iteration body starts, bound from JSON
 * key start_node_id.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseIterationNodeData extends BaseNodeData {

    @JsonProperty("start_node_id")
    private String startNodeId;

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
}
