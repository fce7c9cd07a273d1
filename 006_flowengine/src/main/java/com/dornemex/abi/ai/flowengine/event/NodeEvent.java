/*
 * Base for node-level events, carrying final IDs that place a node run in its conversation and
 * flow, link it to the node run before it and to any parent flow instance or node, plus start and
 * end times. Three mutable fields, iterationRunId, iterationIndex and retryIndex, are set after
 * construction. toMap flattens all of this for toJsonString, and toString reuses that JSON, so
 * printing an event serializes it.
 */
package com.dornemex.abi.ai.flowengine.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class NodeEvent implements Event{
    protected final String conversationId;
    /**
     * flowType is kept for getFlowType but toMap never writes it, so it is absent from the JSON.
     */
    protected final String flowType;
    protected final String flowId;
    protected final String flowInstanceId;
    protected final String parentFlowInstanceId;
    protected final String nodeInstanceId;
    protected final String nodeDefineId;
    protected final String previousNodeInstanceId;
    protected final String previousNodeDefineId;
    protected final String parentNodeInstanceId;
    protected final String parentNodeDefineId;
    /**
     * NodeStartEvent passes -1 as endTime, marking a node still running.
     */
    protected final long startTime;
    protected final long endTime;

    // 迭代节点标识
    protected String iterationRunId;
    protected int iterationIndex;

    /**
     * retryIndex starts at 0 and changes only through setRetryIndex, so an event never given a
     * retry index is written with 0.
     */
    protected int retryIndex = 0;

    protected NodeEvent(String conversationId, String flowType, String flowId, String flowInstanceId,
                        String parentFlowInstanceId, String nodeInstanceId, String nodeDefineId,
                        String previousNodeInstanceId, String previousNodeDefineId,
                        String parentNodeInstanceId, String parentNodeDefineId,
                        long startTime, long endTime) {
        this.conversationId = conversationId;
        this.flowType = flowType;
        this.flowId = flowId;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.previousNodeInstanceId = previousNodeInstanceId;
        this.previousNodeDefineId = previousNodeDefineId;
        this.parentNodeInstanceId = parentNodeInstanceId;
        this.parentNodeDefineId = parentNodeDefineId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getFlowType() {
        return flowType;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public String getPreviousNodeInstanceId() {
        return previousNodeInstanceId;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public String getParentNodeDefineId() {
        return parentNodeDefineId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIterationRunId() {
        return iterationRunId;
    }

    public void setIterationRunId(String iterationRunId) {
        this.iterationRunId = iterationRunId;
    }

    public int getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(int iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    protected Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        // Writes sixteen keys, null IDs included, which Jackson emits as JSON null. A subclass can
        // add keys by calling super.toMap() and putting more into the returned map.
        map.put("eventType", getEventType());
        map.put("conversationId", conversationId);
        map.put("flowInstanceId", flowInstanceId);
        map.put("parentFlowInstanceId", parentFlowInstanceId);
        map.put("nodeInstanceId", nodeInstanceId);
        map.put("nodeDefineId", nodeDefineId);
        map.put("previousNodeInstanceId", previousNodeInstanceId);
        map.put("previousNodeDefineId", previousNodeDefineId);
        map.put("parentNodeInstanceId", parentNodeInstanceId);
        map.put("parentNodeDefineId", parentNodeDefineId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("retryIndex", retryIndex);
        map.put("iterationRunId", iterationRunId);
        map.put("iterationIndex", iterationIndex);
        map.put("flowId", flowId);
        return map;
    }

    @Override
    public String toJsonString() {
        // A new ObjectMapper is built on each call. The checked Jackson exception is rethrown
        // unchecked.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            // 将Map对象转换为JSON字符串
            json = objectMapper.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Printing or logging an event runs a full JSON serialization, so toString can throw a
        // RuntimeException if that fails.
        return toJsonString();
    }
}
