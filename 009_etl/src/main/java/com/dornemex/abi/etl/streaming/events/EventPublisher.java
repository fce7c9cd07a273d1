/*
 * Binds one source name to event publishing so that callers can emit events without repeating it.
 * Every method ends at the EventBus singleton captured in the constructor. Each convenience method
 * builds its event with the matching EventFactory method and defaultSource, then passes it to
 * publish(StreamingEvent). All publishers therefore share one bus, with its listeners and its sync
 * or async mode.
 */
package com.dornemex.abi.etl.streaming.events;

import java.util.Map;

/**
 * 事件发布者 - 便捷的事件发布工具
 *
 * <p><b>功能：</b>
 * <ul>
 *   <li>简化事件发布流程</li>
 *   <li>统一事件来源</li>
 *   <li>提供常用事件的快速发布方法</li>
 * </ul>
 */
public class EventPublisher {

    /**
     * getInstance returns one shared instance, so every publisher sends to the same bus.
     */
    private final EventBus eventBus;
    /**
     * This becomes the source of every event this class builds. It is stored without a check, so a
     * null is passed along as is.
     */
    private final String defaultSource;

    /**
     * 创建事件发布者
     * @param defaultSource 默认事件来源
     */
    public EventPublisher(String defaultSource) {
        this.eventBus = EventBus.getInstance();
        this.defaultSource = defaultSource;
    }

    /**
     * 发布事件
     */
    public void publish(StreamingEvent event) {
        // Sends the event as given, with its own source; defaultSource is not applied.
        eventBus.publish(event);
    }

    /**
     * 发布事件（使用默认来源）
     */
    public void publish(EventType type) {
        // EventBus builds an event from the type and defaultSource with no payload argument.
        eventBus.publish(type, defaultSource);
    }

    /**
     * 发布事件（使用默认来源和载荷）
     */
    public void publish(EventType type, Map<String, Object> payload) {
        // The payload map goes to the StreamingEvent constructor together with defaultSource.
        eventBus.publish(type, defaultSource, payload);
    }

    // ==================== 便捷方法 ====================

    /**
     * 发布引擎启动事件
     */
    public void engineStart(int operatorCount) {
        publish(EventFactory.engineStart(defaultSource, operatorCount));
    }

    /**
     * 发布引擎完成事件
     */
    public void engineComplete(long timeMs, boolean success) {
        publish(EventFactory.engineComplete(defaultSource, timeMs, success));
    }

    /**
     * 发布引擎错误事件
     */
    public void engineError(Exception e) {
        // e must be non-null, because EventFactory.engineError reads its message; the same holds
        // for operatorError.
        publish(EventFactory.engineError(defaultSource, e));
    }

    /**
     * 发布算子初始化事件
     */
    public void operatorInit(String details) {
        publish(EventFactory.operatorInit(defaultSource, details));
    }

    /**
     * 发布算子处理事件
     */
    public void operatorProcess(String details) {
        publish(EventFactory.operatorProcess(defaultSource, details));
    }

    /**
     * 发布算子关闭事件
     */
    public void operatorClose(String details) {
        publish(EventFactory.operatorClose(defaultSource, details));
    }

    /**
     * 发布算子错误事件
     */
    public void operatorError(String operatorId, Exception e) {
        publish(EventFactory.operatorError(defaultSource, operatorId, e));
    }

    /**
     * 发布数据生产事件
     */
    public void dataProduce(int recordCount) {
        publish(EventFactory.dataProduce(defaultSource, recordCount));
    }

    /**
     * 发布数据过滤事件
     */
    public void dataFilter(int processed, int passed) {
        publish(EventFactory.dataFilter(defaultSource, processed, passed));
    }

    /**
     * 发布数据计算事件
     */
    public void dataCalculate(int rowCount) {
        publish(EventFactory.dataCalculate(defaultSource, rowCount));
    }

    /**
     * 发布数据输出事件
     */
    public void dataOutput(int processed, int inserted) {
        publish(EventFactory.dataOutput(defaultSource, processed, inserted));
    }

    /**
     * 发布数据输出进度事件
     */
    public void dataOutputProgress(int processed, int inserted) {
        // This is sent as DATA_OUTPUT with the source defaultSource plus ".progress", so listeners
        // can tell it apart from dataOutput only by its source.
        publish(EventFactory.dataOutputProgress(defaultSource, processed, inserted));
    }

    /**
     * 发布数据错误事件
     */
    public void dataError(String message, Throwable exception) {
        // Unlike engineError and operatorError, this accepts a null exception.
        publish(EventFactory.dataError(defaultSource, message, exception));
    }

    /**
     * 发布连接池创建事件
     */
    public void poolCreate(String poolName, int maxConnections, String databaseType) {
        publish(EventFactory.poolCreate(defaultSource, poolName, maxConnections, databaseType));
    }

    /**
     * 发布连接池关闭事件
     */
    public void poolClose(String poolName, int activeConnections) {
        publish(EventFactory.poolClose(defaultSource, poolName, activeConnections));
    }

    /**
     * 发布检查点创建事件
     */
    public void checkpointCreate(String operatorId, long offset) {
        publish(EventFactory.checkpointCreate(defaultSource, operatorId, offset));
    }

    /**
     * 发布检查点恢复事件
     */
    public void checkpointRestore(String operatorId, long offset) {
        publish(EventFactory.checkpointRestore(defaultSource, operatorId, offset));
    }

    /**
     * 发布批次完成事件
     */
    public void batchComplete(int batchNumber, int rowCount, boolean hasMore) {
        publish(EventFactory.batchComplete(defaultSource, batchNumber, rowCount, hasMore));
    }

    /**
     * 发布达到批次上限事件
     */
    public void batchLimitReached() {
        // Apart from the default source, the event carries nothing, since it has no payload
        // entries.
        publish(EventFactory.batchLimitReached(defaultSource));
    }

    /**
     * 发布背压启用事件
     */
    public void backpressureEnabled(boolean enabled) {
        publish(EventFactory.backpressureEnabled(defaultSource, enabled));
    }

    /**
     * 发布指标记录事件
     */
    public void metricsRecord(String metricName, long value) {
        publish(EventFactory.metricsRecord(defaultSource, metricName, value));
    }
}
