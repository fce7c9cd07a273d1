/*
 * Collects the outcome of one flow run: success and stop flags, conversation id, start and end
 * times, error details and the runtime state the outputs are read from. The code running the flow
 * fills every field through setters; nothing here checks them.
 */
package com.dornemex.abi.ai.flowengine.api;

import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;

import java.util.Map;

/**
 * Result of one flow run, handed to StreamMessageHandler.onFinished and returned by the future.
 * success stays true unless the run failed; the outputs are those of the end nodes.
 */
public class Response {

    /**
     * Starts true, so a run that never calls setSuccess counts as successful.
     */
    private boolean success = true;
    private boolean stop;
    private String conversationId;
    /**
     * Start and end times are plain longs left at 0 until set; no unit is fixed here.
     */
    private long startTime;
    private long endTime;
    private String error;
    private Throwable errorCause;
    private Exception exception;
    private GraphRuntimeState runtimeStatus;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getError() {
        return error;
    }

    public Throwable getErrorCause() {
        return errorCause;
    }

    /**
     * Message and cause are set together, so one call replaces both.
     */
    public void setError(String error, Throwable errorCause) {
        this.error = error;
        this.errorCause = errorCause;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public GraphRuntimeState getRuntimeStatus() {
        return runtimeStatus;
    }

    public void setRuntimeStatus(GraphRuntimeState runtimeStatus) {
        this.runtimeStatus = runtimeStatus;
    }

    /**
     * The end nodes' outputs, empty before any end node ran.
     */
    public Map<String, Object> getOutputs() {
        // Reads the outputs through the runtime state; with no state set this gives null, not an
        // empty map, so callers must check.
        return runtimeStatus != null ? runtimeStatus.getOutputs() : null;
    }
}
