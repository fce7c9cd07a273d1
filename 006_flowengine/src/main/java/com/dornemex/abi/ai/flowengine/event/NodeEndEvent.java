/*
 * Extends the node event with end-of-run data: inputs, outputs, process data, metadata, status,
 * index and error. toMap builds the serialized form on top of the parent's map.
 */
package com.dornemex.abi.ai.flowengine.event;

import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

import java.util.Map;

/**
 * Fired when a node run ends, successfully or not. It carries the node's inputs, outputs, process
 * data and metadata, and on failure its error. The exception is kept but never serialized.
 */
public class NodeEndEvent extends NodeEvent {

    private Map<String, Object> inputs;
    private Map<String, Object> outputs;
    private Map<String, Object> processData;
    private Map<String, Object> executionMetadata;
    private String error;
    private Throwable exception;
    private WorkflowNodeExecutionStatus status;
    /**
     * Defaults to 0 when never set, and 0 is then written to the map.
     */
    private int index;

    /**
     * All identifying data, including start and end times, goes to the NodeEvent constructor; the
     * end data is set afterwards through setters.
     */
    public NodeEndEvent(String conversationId, String flowType, String flowId,
                        String flowInstanceId, String parentFlowInstanceId,
                        String nodeInstanceId, String nodeDefineId,
                        String previousNodeInstanceId, String previousNodeDefineId,
                        String parentNodeInstanceId, String parentNodeDefineId,
                        long startTime, long endTime) {
        super(conversationId, flowType, flowId, flowInstanceId, parentFlowInstanceId,
                nodeInstanceId, nodeDefineId,
                previousNodeInstanceId, previousNodeDefineId,
                parentNodeInstanceId, parentNodeDefineId,
                startTime, endTime);
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public Map<String, Object> getProcessData() {
        return processData;
    }

    public void setProcessData(Map<String, Object> processData) {
        this.processData = processData;
    }

    public Map<String, Object> getExecutionMetadata() {
        return executionMetadata;
    }

    public void setExecutionMetadata(Map<String, Object> executionMetadata) {
        this.executionMetadata = executionMetadata;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected Map<String, Object> toMap() {
        // Adds entries to the map from NodeEvent.toMap, so that map must accept put, and the same
        // map is returned.
        Map<String, Object> map = super.toMap();
        // Status is written as its getValue() string rather than the enum name, and as null when
        // no status was set.
        map.put("status", status != null ? status.getValue() : null);
        map.put("index", index);
        // Unset maps and a missing error are written as null entries, so every key is always
        // present.
        map.put("inputs", inputs);
        map.put("outputs", outputs);
        map.put("processData", processData);
        map.put("executionMetadata", executionMetadata);
        map.put("error", error);
        return map;
    }
}
