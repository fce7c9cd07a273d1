/*
 * Static builders that turn a source name and a few typed arguments into a StreamingEvent of one
 * EventType, storing each argument as a payload entry under a fixed key. No method here publishes
 * anything: callers pass the result to EventBus.publish, or use EventPublisher, which wraps most
 * of these builders with its own source. The key strings are the contract with listeners.
 * LoggingEventHandler reads keys such as operatorCount, timeMs, processed, inserted, poolName,
 * offset and batchNumber by name, so renaming a key here changes its log text.
 */
package com.dornemex.abi.etl.streaming.events;

/**
 * 事件工厂类 - 便捷创建常用事件
 *
 * <p><b>功能：</b>
 * <ul>
 *   <li>提供快捷的事件创建方法</li>
 *   <li>标准化事件载荷格式</li>
 *   <li>减少样板代码</li>
 * </ul>
 */
public class EventFactory {

    /**
     * 创建引擎启动事件
     */
    public static StreamingEvent engineStart(String source, int operatorCount) {
        // For operatorCount 4 the log line reads "Starting streaming ETL execution with 4
        // operators".
        return new StreamingEvent(EventType.ENGINE_START, source)
                .putPayload("operatorCount", operatorCount);
    }

    /**
     * 创建引擎完成事件
     */
    public static StreamingEvent engineComplete(String source, long timeMs, boolean success) {
        return new StreamingEvent(EventType.ENGINE_COMPLETE, source)
                .putPayload("timeMs", timeMs)
                .putPayload("success", success);
    }

    /**
     * 创建引擎错误事件
     */
    public static StreamingEvent engineError(String source, Exception exception) {
        // exception must be non-null because its message is read here. It is also stored so that
        // LoggingEventHandler can pass it to the logger and print its stack trace.
        return new StreamingEvent(EventType.ENGINE_ERROR, source)
                .putPayload("exception", exception)
                .putPayload("message", exception.getMessage());
    }

    /**
     * 创建算子初始化事件
     */
    public static StreamingEvent operatorInit(String source, String details) {
        // details is free text printed after "Initialized: ". operatorProcess and operatorClose
        // use the same key under their own types.
        return new StreamingEvent(EventType.OPERATOR_INIT, source)
                .putPayload("details", details);
    }

    /**
     * 创建算子处理事件
     */
    public static StreamingEvent operatorProcess(String source, String details) {
        return new StreamingEvent(EventType.OPERATOR_PROCESS, source)
                .putPayload("details", details);
    }

    /**
     * 创建算子关闭事件
     */
    public static StreamingEvent operatorClose(String source, String details) {
        return new StreamingEvent(EventType.OPERATOR_CLOSE, source)
                .putPayload("details", details);
    }

    /**
     * 创建算子错误事件
     */
    public static StreamingEvent operatorError(String source, String operatorId, Exception exception) {
        // This has the same non-null rule for exception as engineError. The logger has no template
        // for this type and prints the whole payload map, including operatorId.
        return new StreamingEvent(EventType.OPERATOR_ERROR, source)
                .putPayload("operatorId", operatorId)
                .putPayload("exception", exception)
                .putPayload("message", exception.getMessage());
    }

    /**
     * 创建数据生产事件
     */
    public static StreamingEvent dataProduce(String source, int recordCount) {
        return new StreamingEvent(EventType.DATA_PRODUCE, source)
                .putPayload("recordCount", recordCount);
    }

    /**
     * 创建数据过滤事件
     */
    public static StreamingEvent dataFilter(String source, int processed, int passed) {
        // processed and passed are counts before and after filtering. For example, 100 and 80 mean
        // 20 records were dropped, and the log line reads "Processed: 100, Passed: 80".
        return new StreamingEvent(EventType.DATA_FILTER, source)
                .putPayload("processed", processed)
                .putPayload("passed", passed);
    }

    /**
     * 创建数据计算事件
     */
    public static StreamingEvent dataCalculate(String source, int rowCount) {
        return new StreamingEvent(EventType.DATA_CALCULATE, source)
                .putPayload("rowCount", rowCount);
    }

    /**
     * 创建数据输出事件
     */
    public static StreamingEvent dataOutput(String source, int processed, int inserted) {
        // This shares DATA_OUTPUT and its keys with dataOutputProgress, so a listener that checks
        // only the type sees both.
        return new StreamingEvent(EventType.DATA_OUTPUT, source)
                .putPayload("processed", processed)
                .putPayload("inserted", inserted);
    }

    /**
     * 创建数据输出进度事件
     */
    public static StreamingEvent dataOutputProgress(String source, int processed, int inserted) {
        // Progress events keep the DATA_OUTPUT type and differ only in source: "sink" becomes
        // "sink.progress". A null source becomes "null.progress" through string concatenation.
        return new StreamingEvent(EventType.DATA_OUTPUT, source + ".progress")
                .putPayload("processed", processed)
                .putPayload("inserted", inserted);
    }

    /**
     * 创建数据错误事件
     */
    public static StreamingEvent dataError(String source, String message, Throwable exception) {
        // message is put without a check. putPayload is called with the exception key only for a
        // non-null exception, so listeners must allow that key to be absent.
        StreamingEvent event = new StreamingEvent(EventType.DATA_ERROR, source)
                .putPayload("message", message);
        if (exception != null) {
            event.putPayload("exception", exception);
        }
        return event;
    }

    /**
     * 创建连接池创建事件
     */
    public static StreamingEvent poolCreate(String source, String poolName, int maxConnections,
                                            String databaseType) {
        return new StreamingEvent(EventType.POOL_CREATE, source)
                .putPayload("poolName", poolName)
                .putPayload("maxConnections", maxConnections)
                .putPayload("databaseType", databaseType);
    }

    /**
     * 创建连接池关闭事件
     */
    public static StreamingEvent poolClose(String source, String poolName, int activeConnections) {
        return new StreamingEvent(EventType.POOL_CLOSE, source)
                .putPayload("poolName", poolName)
                .putPayload("activeConnections", activeConnections);
    }

    /**
     * 创建检查点创建事件
     */
    public static StreamingEvent checkpointCreate(String source, String operatorId, long offset) {
        return new StreamingEvent(EventType.CHECKPOINT_CREATE, source)
                .putPayload("operatorId", operatorId)
                .putPayload("offset", offset);
    }

    /**
     * 创建检查点恢复事件
     */
    public static StreamingEvent checkpointRestore(String source, String operatorId, long offset) {
        // The restore log line shows only the offset, so operatorId reaches only other listeners.
        return new StreamingEvent(EventType.CHECKPOINT_RESTORE, source)
                .putPayload("operatorId", operatorId)
                .putPayload("offset", offset);
    }

    /**
     * 创建批次完成事件
     */
    public static StreamingEvent batchComplete(String source, int batchNumber, int rowCount, boolean hasMore) {
        // For 3, 500 and true the log line reads "Batch 3 completed. Rows: 500, Has more: true".
        return new StreamingEvent(EventType.BATCH_COMPLETE, source)
                .putPayload("batchNumber", batchNumber)
                .putPayload("rowCount", rowCount)
                .putPayload("hasMore", hasMore);
    }

    /**
     * 创建达到批次上限事件
     */
    public static StreamingEvent batchLimitReached(String source) {
        // This builds the event with no putPayload call, and LoggingEventHandler logs it at WARN.
        return new StreamingEvent(EventType.BATCH_LIMIT_REACHED, source);
    }

    /**
     * 创建背压启用事件
     */
    public static StreamingEvent backpressureEnabled(String source, boolean enabled) {
        // The flag is in the payload, so BACKPRESSURE_ENABLED with false reports that backpressure
        // was turned off.
        return new StreamingEvent(EventType.BACKPRESSURE_ENABLED, source)
                .putPayload("enabled", enabled);
    }

    /**
     * 创建背压应用事件
     */
    public static StreamingEvent backpressureApplied(String source, long waitTimeMs) {
        return new StreamingEvent(EventType.BACKPRESSURE_APPLIED, source)
                .putPayload("waitTimeMs", waitTimeMs);
    }

    /**
     * 创建指标记录事件
     */
    public static StreamingEvent metricsRecord(String source, String metricName, long value) {
        // METRICS_RECORD is logged only at DEBUG, with the payload map as its text.
        return new StreamingEvent(EventType.METRICS_RECORD, source)
                .putPayload("metricName", metricName)
                .putPayload("value", value);
    }

    /**
     * 创建性能阈值超限事件
     */
    public static StreamingEvent performanceThresholdExceeded(String source, String metric,
                                                              double threshold, double actual) {
        return new StreamingEvent(EventType.PERFORMANCE_THRESHOLD_EXCEEDED, source)
                .putPayload("metric", metric)
                .putPayload("threshold", threshold)
                .putPayload("actual", actual);
    }
}
