/*
 * Streaming event with a type, a source, a creation time in milliseconds and an ordered, mutable
 * payload map that the event owns.
 */
package com.dornemex.abi.etl.streaming.events;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 流式事件 - 事件类型、来源、时间戳与载荷
 */
public class StreamingEvent {

    private final EventType type;
    private final String source;
    private final long timestamp;
    /**
     * 载荷允许null值（如异常消息为空）
     */
    private final Map<String, Object> payload = new LinkedHashMap<>();

    public StreamingEvent(EventType type, String source) {
        this.type = type;
        this.source = source;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Entries are copied into the event's own LinkedHashMap, so later changes to the caller's map
     * do not reach the event. A null map just leaves the payload empty.
     */
    public StreamingEvent(EventType type, String source, Map<String, Object> payload) {
        this(type, source);
        if (payload != null) {
            this.payload.putAll(payload);
        }
    }

    public EventType getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 添加载荷，返回自身以便链式调用
     */
    public StreamingEvent putPayload(String key, Object value) {
        payload.put(key, value);
        return this;
    }

    /**
     * Returns null both for a missing key and for a key stored with null; getPayload().containsKey
     * tells the two apart.
     */
    public Object getPayload(String key) {
        return payload.get(key);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the event.
     */
    public Map<String, Object> getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "StreamingEvent{type=" + type + ", source='" + source + "', payload=" + payload + '}';
    }
}
