/*
 * Pairs a content string with the conversation, flow instance, node type and node IDs it came
 * from, an optional parallel run ID and a creation timestamp. It builds its own flat map and JSON
 * rather than sharing the flow or node event bases.
 */
package com.dornemex.abi.ai.flowengine.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程节点运行时，产生的动态消息，内部封装了具体消息。
 */
public class MessageEvent implements Event{
    private final String conversationId;
    private String flowInstanceId;
    private final String nodeType;
    private String nodeInstanceId;
    private String nodeDefineId;
    private String content;
    private String parallelRunId;

    /**
     * time is wall-clock milliseconds taken in the constructor, so it records when the event
     * object was built, not when it is sent.
     */
    private long time;

    public MessageEvent(String conversationId, String flowInstanceId, String nodeType, String nodeInstanceId, String nodeDefineId, String content) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.nodeType = nodeType;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.content = content;
        this.time = System.currentTimeMillis();
    }

    /**
     * Same as the six-argument form plus parallelRunId. With the shorter form that field stays
     * null.
     */
    public MessageEvent(String conversationId, String flowInstanceId, String nodeType, String nodeInstanceId, String nodeDefineId, String content, String parallelRunId) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.nodeType = nodeType;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.content = content;
        this.parallelRunId = parallelRunId;
        this.time = System.currentTimeMillis();
    }

    public String getParallelRunId() {
        return parallelRunId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public String getContent() {
        return content;
    }
    public String getNodeType() {
        return nodeType;
    }

    /**
     * Every field is written, null ones included, so parallelRunId appears as JSON null when
     * unset.
     */
    protected Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("eventType", getEventType());
        map.put("conversationId", getConversationId());
        map.put("flowInstanceId", flowInstanceId);
        map.put("nodeType", nodeType);
        map.put("nodeInstanceId", nodeInstanceId);
        map.put("nodeDefineId", nodeDefineId);
        map.put("content", content);
        map.put("parallelRunId", parallelRunId);
        map.put("time", time);
        return map;
    }

    @Override
    public String toJsonString() {
        // A new ObjectMapper is built on each call.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            // 将Map对象转换为JSON字符串
            json = objectMapper.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            // Serialization failures surface as an unchecked RuntimeException wrapping the Jackson
            // error.
            throw new RuntimeException(e);
        }
        return json;
    }

}
