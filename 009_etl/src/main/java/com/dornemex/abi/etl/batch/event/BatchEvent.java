/*
 * Immutable record of one batch event: its type, its source name, its creation time in
 * milliseconds and a data map that is never null.
 */
package com.dornemex.abi.etl.batch.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 批处理事件 - 事件类型、来源、时间戳与数据
 */
public class BatchEvent {

    private final BatchEventType type;
    private final String source;
    private final long timestamp;
    private final Map<String, Object> data;

    public BatchEvent(BatchEventType type, String source) {
        this(type, source, null);
    }

    /**
     * The timestamp is taken at construction. A null data map becomes an empty HashMap, so callers
     * of getData need no null check. A non-null map is kept by reference, so later changes to it
     * show in the event.
     */
    public BatchEvent(BatchEventType type, String source, Map<String, Object> data) {
        this.type = type;
        this.source = source;
        this.timestamp = System.currentTimeMillis();
        this.data = data != null ? data : new HashMap<>();
    }

    public BatchEventType getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BatchEvent{type=" + type + ", source='" + source + "', data=" + data + '}';
    }
}
