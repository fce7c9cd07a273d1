/*
 * Marks that a node run has begun: it fills every ID of NodeEvent and fixes endTime at -1 because
 * the node has not finished. Iteration and retry tags keep their defaults until the caller sets
 * them.
 */
package com.dornemex.abi.ai.flowengine.event;

public class NodeStartEvent extends NodeEvent {
    public NodeStartEvent(String conversationId, String flowType, String flowId,
                          String flowInstanceId, String parentFlowInstanceId,
                          String nodeInstanceId, String nodeDefineId,
                          String previousNodeInstanceId, String previousNodeDefineId,
                          String parentNodeInstanceId, String parentNodeDefineId,
                          long startTime) {
        super(conversationId, flowType, flowId, flowInstanceId, parentFlowInstanceId,
                nodeInstanceId, nodeDefineId,
                previousNodeInstanceId, previousNodeDefineId,
                parentNodeInstanceId, parentNodeDefineId,
                startTime, -1);
    }

}
