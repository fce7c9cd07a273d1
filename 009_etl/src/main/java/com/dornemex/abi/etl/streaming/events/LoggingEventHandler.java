/*
 * Turns each bus event into one SLF4J log line, picking the level by event type and the text by a
 * per-type template. onEvent first builds the text with formatMessage. It then logs error types at
 * ERROR together with their stored exception, two warning types at WARN, checkpoint, metrics and
 * pool acquire or release events at DEBUG, and the rest at INFO. Types without a template print
 * their whole payload map.
 */
package com.dornemex.abi.etl.streaming.events;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志事件处理器 - 将事件记录到日志系统
 *
 * <p><b>功能：</b>
 * <ul>
 *   <li>记录所有事件到日志</li>
 *   <li>支持不同的日志级别（DEBUG, INFO, WARN, ERROR）</li>
 *   <li>格式化事件信息</li>
 *   <li>集成 SLF4J</li>
 * </ul>
 */
public class LoggingEventHandler implements EventListener {

    private static final Logger logger = LoggerFactory.getLogger(LoggingEventHandler.class);

    @Override
    public void onEvent(StreamingEvent event) {
        String message = formatMessage(event);

        // Level and text are chosen separately. DATA_ERROR, for example, is logged at ERROR, but
        // its text comes from the payload-map branch of formatMessage.
        switch (event.getType()) {
            // 错误事件 - 使用 ERROR 级别
            case ENGINE_ERROR:
            case OPERATOR_ERROR:
            case DATA_ERROR:
            case POOL_ERROR:
                // The exception payload is the last argument and the message has no placeholder
                // for it, so SLF4J treats a Throwable there as the exception and prints its stack
                // trace.
                logger.error(message, event.getPayload("exception"));
                break;

            // 警告事件
            case BATCH_LIMIT_REACHED:
            case PERFORMANCE_THRESHOLD_EXCEEDED:
                logger.warn(message);
                break;

            // 检查点、指标和连接池获取/释放事件 - 使用 DEBUG 级别
            case OPERATOR_CHECKPOINT:
            case CHECKPOINT_CREATE:
            case METRICS_RECORD:
            case POOL_ACQUIRE:
            case POOL_RELEASE:
                // The text is built even when DEBUG is off, because formatMessage runs before this
                // switch.
                logger.debug(message);
                break;

            // 其他事件 - 使用 INFO 级别
            default:
                logger.info(message);
                break;
        }
    }

    /**
     * 格式化事件消息
     */
    private String formatMessage(StreamingEvent event) {
        StringBuilder sb = new StringBuilder();
        // Every line starts with the bracketed source and the type name. For a source of "reader"
        // that is "[reader] BATCH_COMPLETE - ".
        sb.append("[").append(event.getSource()).append("] ");
        sb.append(event.getType()).append(" - ");

        switch (event.getType()) {
            // 引擎事件
            case ENGINE_START:
                sb.append("Starting streaming ETL execution with ")
                  .append(event.getPayload("operatorCount"))
                  .append(" operators");
                break;

            case ENGINE_COMPLETE:
                sb.append("Streaming ETL completed in ")
                  .append(event.getPayload("timeMs"))
                  .append(" ms. Success: ")
                  .append(event.getPayload("success"));
                break;

            // The exception text is left out here, because it appears in the stack trace that
            // onEvent passes to the logger.
            case ENGINE_ERROR:
                sb.append("Streaming ETL execution failed");
                break;

            // 算子事件
            case OPERATOR_INIT:
                sb.append("Initialized: ").append(event.getPayload("details"));
                break;

            case OPERATOR_PROCESS:
                sb.append("Processed: ").append(event.getPayload("details"));
                break;

            case OPERATOR_COMPLETE:
                sb.append("Completed: ").append(event.getPayload("details"));
                break;

            case OPERATOR_CLOSE:
                sb.append("Closed: ").append(event.getPayload("details"));
                break;

            // 数据事件
            case DATA_PRODUCE:
                sb.append("Produced ").append(event.getPayload("recordCount")).append(" records");
                break;

            case DATA_FILTER:
                sb.append("Processed: ").append(event.getPayload("processed"))
                  .append(", Passed: ").append(event.getPayload("passed"));
                break;

            // Both dataOutput and dataOutputProgress events land here and read as "Progress", so
            // only the ".progress" source suffix tells them apart.
            case DATA_OUTPUT:
                sb.append("Progress: processed=").append(event.getPayload("processed"))
                  .append(", inserted=").append(event.getPayload("inserted"));
                break;

            // 连接池事件
            case POOL_CREATE:
                sb.append("Created connection pool '").append(event.getPayload("poolName"))
                  .append("' with max ").append(event.getPayload("maxConnections"))
                  .append(" connections for database: ").append(event.getPayload("databaseType"));
                break;

            case POOL_CLOSE:
                sb.append("Closing connection pool '").append(event.getPayload("poolName"))
                  .append("' with ").append(event.getPayload("activeConnections"))
                  .append(" active connections");
                break;

            // 检查点事件
            case CHECKPOINT_RESTORE:
                // Only the offset is printed; the operatorId that checkpointRestore stores is not.
                sb.append("Restored from checkpoint at offset: ")
                  .append(event.getPayload("offset"));
                break;

            // 批次事件
            case BATCH_COMPLETE:
                sb.append("Batch ").append(event.getPayload("batchNumber"))
                  .append(" completed. Rows: ").append(event.getPayload("rowCount"))
                  .append(", Has more: ").append(event.getPayload("hasMore"));
                break;

            // 其他事件 - 输出载荷
            default:
                // This covers every type without a template and appends the map's toString, so a
                // DATA_CALCULATE event shows its rowCount entry. A null or empty map gives "Event
                // received".
                Map<String, Object> payload = event.getPayload();
                if (payload != null && !payload.isEmpty()) {
                    sb.append(payload);
                } else {
                    sb.append("Event received");
                }
                break;
        }

        return sb.toString();
    }

    @Override
    public boolean supports(EventType eventType) {
        // This matches the interface default. EventBus still calls this handler only for the types
        // it is subscribed to.
        return true; // 支持所有事件类型
    }
}
