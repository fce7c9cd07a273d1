/*
 * Marks the start of a flow run, with endTime fixed at -1 since the run has not finished. The
 * three-argument form is for runs with no parent flow or node.
 */
package com.dornemex.abi.ai.flowengine.event;

public class FlowStartEvent extends FlowEvent {
    public FlowStartEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId,
                          String parentNodeId, String parentNodeInstanceId, long startTime) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, -1);
    }

    public FlowStartEvent(String conversationId, String flowInstanceId, long startTime) {
        super(conversationId, flowInstanceId, null, null, null, startTime, -1);
    }


}
