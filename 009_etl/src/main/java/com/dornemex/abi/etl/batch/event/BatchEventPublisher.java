/*
 * Wraps the shared BatchEventBus with a fixed source string and one method per engine event. Each
 * method builds a key-value payload map and publishes it under the matching BatchEventType.
 * fusionSkipped, connectionAcquire and connectionRelease carry no payload. Delivery mode and
 * listeners belong to the shared bus, so they are configured on BatchEventBus and not here.
 */
package com.dornemex.abi.etl.batch.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件发布器 - 引擎内部使用
 * 提供便捷的事件发布方法
 * 
 */
public class BatchEventPublisher {
    
    private final BatchEventBus eventBus;
    private final String defaultSource;
    
    public BatchEventPublisher(String defaultSource) {
        // Every publisher uses the singleton bus, so a listener subscribed anywhere receives
        // events from all publisher instances.
        this.eventBus = BatchEventBus.getInstance();
        this.defaultSource = defaultSource;
    }
    
    /**
     * 发布事件
     */
    public void publish(BatchEvent event) {
        eventBus.publish(event);
    }
    
    /**
     * 发布事件（快捷方式）
     */
    public void publish(BatchEventType eventType) {
        eventBus.publish(eventType, defaultSource);
    }
    
    /**
     * 发布事件（带数据）
     */
    public void publish(BatchEventType eventType, Map<String, Object> payload) {
        eventBus.publish(eventType, defaultSource, payload);
    }
    
    // ========== 引擎事件 ==========
    
    public void engineStart(int totalVertices, int totalEdges) {
        // Payload keys differ from parameter names (totalVertices is stored as vertexCount), so
        // listeners must read these key strings.
        publish(BatchEventType.ENGINE_START, createPayload(
            "vertexCount", totalVertices,
            "edgeCount", totalEdges
        ));
    }
    
    public void engineComplete(String resultTable, long totalRows, long durationMs, boolean success) {
        // Autoboxes totalRows and durationMs to Long and success to Boolean, and these are the
        // types listeners get back from the map.
        publish(BatchEventType.ENGINE_COMPLETE, createPayload(
            "outputTable", resultTable,
            "rowCount", totalRows,
            "timeMs", durationMs,
            "success", success
        ));
    }
    
    public void engineError(String errorMessage, Throwable t) {
        // createPayload returns a mutable HashMap, so the exception keys can be added afterwards.
        Map<String, Object> payload = createPayload("errorMessage", errorMessage);
        if (t != null) {
            // The exception keys appear only when t is non-null. exceptionMessage may hold null,
            // because HashMap accepts null values.
            payload.put("exception", t.getClass().getName());
            payload.put("exceptionMessage", t.getMessage());
        }
        publish(BatchEventType.ENGINE_ERROR, payload);
    }
    
    // ========== 顶点事件 ==========
    
    public void vertexStart(String vertexId, String operatorType) {
        publish(BatchEventType.VERTEX_START, createPayload(
            "vertexId", vertexId,
            "vertexType", operatorType
        ));
    }
    
    /**
     * Uses the same timeMs and outputTable keys as engineComplete, so one listener can read both
     * events the same way.
     */
    public void vertexComplete(String vertexId, String operatorType, long durationMs, String outputTable) {
        publish(BatchEventType.VERTEX_COMPLETE, createPayload(
            "vertexId", vertexId,
            "vertexType", operatorType,
            "timeMs", durationMs,
            "outputTable", outputTable
        ));
    }
    
    public void vertexError(String vertexId, String errorMessage, Throwable t) {
        Map<String, Object> payload = createPayload(
            "vertexId", vertexId,
            "errorMessage", errorMessage
        );
        if (t != null) {
            payload.put("exception", t.getClass().getName());
            payload.put("exceptionMessage", t.getMessage());
        }
        publish(BatchEventType.VERTEX_ERROR, payload);
    }
    
    // ========== 融合事件 ==========
    
    public void fusionApplied(int mergedCount, int groupsCreated) {
        // mergedCount is stored as fusedOperatorCount and groupsCreated as fusionGroupCount.
        publish(BatchEventType.FUSION_APPLIED, createPayload(
            "fusedOperatorCount", mergedCount,
            "fusionGroupCount", groupsCreated
        ));
    }
    
    public void fusionSkipped() {
        // Publishes through the overload that takes only the type and the source, so no data map
        // is supplied.
        publish(BatchEventType.FUSION_SKIPPED);
    }
    
    // ========== 验证事件 ==========
    
    public void validationStart(String validationType) {
        publish(BatchEventType.VALIDATION_START, createPayload(
            "validationType", validationType
        ));
    }
    
    public void validationComplete(String validationType, boolean success) {
        publish(BatchEventType.VALIDATION_COMPLETE, createPayload(
            "validationType", validationType,
            "success", success
        ));
    }
    
    public void validationError(String validationType, String errorMessage) {
        publish(BatchEventType.VALIDATION_ERROR, createPayload(
            "validationType", validationType,
            "errorMessage", errorMessage
        ));
    }
    
    // ========== 资源事件 ==========
    
    public void tempTableCreate(String tableName, String vertexId) {
        publish(BatchEventType.TEMP_TABLE_CREATE, createPayload(
            "tableName", tableName,
            "vertexId", vertexId
        ));
    }
    
    public void tempTableDrop(String tableName) {
        publish(BatchEventType.TEMP_TABLE_DROP, createPayload(
            "tableName", tableName
        ));
    }
    
    public void connectionAcquire() {
        publish(BatchEventType.CONNECTION_ACQUIRE);
    }
    
    public void connectionRelease() {
        publish(BatchEventType.CONNECTION_RELEASE);
    }
    
    public void connectionError(String errorMessage) {
        publish(BatchEventType.CONNECTION_ERROR, createPayload(
            "errorMessage", errorMessage
        ));
    }
    
    // ========== 指标事件 ==========
    
    public void metricsRecord(String metricName, long value) {
        // The long value is boxed to Long in the payload.
        publish(BatchEventType.METRICS_RECORD, createPayload(
            "metricName", metricName,
            "value", value
        ));
    }
    
    // ========== 辅助方法 ==========
    
    private Map<String, Object> createPayload(Object... keyValues) {
        // Reads the arguments as key, value pairs. A trailing key with no value is dropped, a
        // repeated key keeps its last value, and keys go through String.valueOf, so a null key
        // becomes "null". For example, ("a", 1, "b") gives {a=1}.
        Map<String, Object> payload = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i + 1 < keyValues.length) {
                payload.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
            }
        }
        return payload;
    }
}
