/*
 * Records how a flow run ended. The two constructors fix the event as either a success carrying
 * outputs or a failure carrying an error message, error count and exception. toMap adds only the
 * matching half to the base keys.
 */
package com.dornemex.abi.ai.flowengine.event;

import java.util.Map;

public class FlowEndEvent extends FlowEvent{
    private boolean success;
    private String error;
    private int errorCount;
    private Exception exception;
    private Map<String, Object> outputs;

    public FlowEndEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime, long endTime, Map<String, Object> outputs) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, endTime);
        this.outputs = outputs;
        // On success, error stays null and errorCount 0, which is what steers toMap to the outputs
        // branch.
        this.success = true;
    }

    public FlowEndEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId,
                        String parentNodeInstanceId, long startTime, long endTime, String error, int errorCount, Exception exception) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, endTime);
        // On failure, outputs stays null, so a failed event never reports outputs.
        this.success = false;
        this.error = error;
        this.errorCount = errorCount;
        this.exception = exception;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public int getErrorCount() {
        return errorCount;
    }

    @Override
    protected Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("success", success);
        // The branch tests error, not success. A failure built with a null error therefore gets
        // neither error keys nor outputs. The exception is never written to the map.
        if (error != null) {
            map.put("error", error);
            map.put("errorCount", errorCount);
        } else {
            if (outputs != null) {
                map.put("outputs", outputs);
            }
        }
        return map;
    }

    public Throwable getException() {
        return exception;
    }
}
