/*
 * Base for flow-level events, holding the IDs that tie a flow run to its conversation and, when
 * nested, to a parent flow instance and node, plus start and end times. Subclasses extend toMap
 * with their own keys, and toJsonString serializes whatever toMap returns. A key added in an
 * override therefore reaches the JSON with no further change.
 */
package com.dornemex.abi.ai.flowengine.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class FlowEvent implements Event{
    /**
     * conversationId is final and has no setter. Every other field can be reassigned after
     * construction.
     */
    private final String conversationId;
    protected String flowInstanceId;
    protected String parentFlowInstanceId;
    protected String parentNodeId;
    protected String parentNodeInstanceId;
    /**
     * FlowStartEvent passes -1 as endTime while the run is still open.
     */
    protected long startTime;
    protected long endTime;

    protected FlowEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime, long endTime) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.parentNodeId = parentNodeId;
        this.parentNodeInstanceId = parentNodeInstanceId;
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

    public void setFlowInstanceId(String flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public void setParentFlowInstanceId(String parentFlowInstanceId) {
        this.parentFlowInstanceId = parentFlowInstanceId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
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

    protected Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        // eventType comes from Event's default, the runtime class's simple name, so start and end
        // events are told apart without an extra field.
        map.put("eventType", getEventType());
        map.put("conversationId", conversationId);
        map.put("flowInstanceId", flowInstanceId);
        map.put("parentFlowInstanceId", parentFlowInstanceId);
        map.put("parentNodeId", parentNodeId);
        map.put("parentNodeInstanceId", parentNodeInstanceId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        return map;
    }

    @Override
    public String toJsonString() {
        // A new ObjectMapper is built on each call. Jackson writes null-valued entries as JSON
        // null by default, so absent parent IDs still appear as keys.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            // 将Map对象转换为JSON字符串
            json = objectMapper.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped unchecked, so callers of toJsonString need
            // not declare it.
            throw new RuntimeException(e);
        }
        return json;
    }
}
