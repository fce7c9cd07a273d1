/*
 * Carries the outcome of one node execution: status, inputs, process data, outputs, metadata, edge
 * source handle, error details and retry index. The static factories fill only the fields each
 * case needs and leave the rest null. Setters let the runtime add metadata, an edge handle or a
 * retry index afterwards.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import java.util.Map;

public class NodeRunResult {

    /**
     * A result stays RUNNING until a factory or setter changes it. RouteNodeState.setFinished
     * rejects that status.
     */
    private WorkflowNodeExecutionStatus status = WorkflowNodeExecutionStatus.RUNNING;

    private Map<String,Object> inputs;

    private Map<String,Object> processData;

    private Map<String,Object> outputs;

    private Map<String,Object> metadata;

    /**
     * Stays null unless set through its setter, since no factory fills it.
     */
    private String edgeSourceHandle;

    private String error;

    private String errorType;

    /**
     * Starts at 0 and changes only through setRetryIndex.
     */
    private int retryIndex = 0;

    /**
     * Has no setter, so only the error factory that takes an exception fills it.
     */
    private Throwable exception;

    /**
     * Keeps partial outputs and process data alongside the error. Inputs, metadata and exception
     * stay null.
     */
    public static NodeRunResult error(WorkflowNodeExecutionStatus status,Map<String,Object> outputs,
                                      Map<String,Object> processData,String error,String errorType){
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.error = error;
        result.errorType = errorType;
        result.outputs = outputs;
        result.processData = processData;
        return result;
    }

    /**
     * Keeps the thrown exception but no inputs, outputs or process data.
     */
    public static NodeRunResult error(WorkflowNodeExecutionStatus status,Throwable exception,String error,String errorType){
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.error = error;
        result.errorType = errorType;
        result.exception = exception;
        return result;
    }

    /**
     * The fields hold the caller's own map references, since nothing is copied.
     */
    public static NodeRunResult ofInputOutput(WorkflowNodeExecutionStatus status,Map<String,Object> inputs, Map<String,Object> outputs){
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.inputs = inputs;
        result.outputs = outputs;
        return result;
    }

    public static NodeRunResult ofOutput(WorkflowNodeExecutionStatus status,Map<String,Object> outputs){
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.outputs = outputs;
        return result;
    }

    /**
     * Sets the status only; every map field stays null, so readers must handle null outputs.
     */
    public static NodeRunResult ofSimple(WorkflowNodeExecutionStatus status){
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        return result;
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    public Map<String,Object> getInputs() {
        return inputs;
    }

    public Map<String,Object> getProcessData() {
        return processData;
    }

    public Map<String,Object> getOutputs() {
        return outputs;
    }

    public Map<String,Object> getMetadata() {
        return metadata;
    }

    public String getEdgeSourceHandle() {
        return edgeSourceHandle;
    }

    public String getError() {
        return error;
    }

    public String getErrorType() {
        return errorType;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
    }

    public void setInputs(Map<String,Object> inputs) {
        this.inputs = inputs;
    }

    public void setProcessData(Map<String,Object> processData) {
        this.processData = processData;
    }

    public void setOutputs(Map<String,Object> outputs) {
        this.outputs = outputs;
    }

    public void setMetadata(Map<String,Object> metadata) {
        this.metadata = metadata;
    }

    public void setEdgeSourceHandle(String edgeSourceHandle) {
        this.edgeSourceHandle = edgeSourceHandle;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    public Throwable getException() {
        return exception;
    }
}
