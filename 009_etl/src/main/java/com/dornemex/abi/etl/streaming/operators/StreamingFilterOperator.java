/*
 * Keeps the rows that satisfy a configured list of conditions. init turns the filter items into
 * one predicate. process applies it lazily through Stream.filter and, under a lock, counts the
 * rows tested and the rows kept. close reports both counts in the OPERATOR_CLOSE payload as
 * "processed" and "passed". Conditions combine strictly left to right, each joined to the running
 * result by its own logical operator, with no precedence. checkpoint stores the tested count as
 * the record offset, and restore puts it back.
 */
package com.dornemex.abi.etl.streaming.operators;

import com.dornemex.abi.etl.streaming.api.Row;
import com.dornemex.abi.etl.streaming.api.StreamingContext;
import com.dornemex.abi.etl.streaming.api.StreamingOperator;
import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.config.StreamingFilterConfig;
import com.dornemex.abi.etl.streaming.events.EventPublisher;
import com.dornemex.abi.etl.streaming.events.EventType;
import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming 过滤算子
 */
public class StreamingFilterOperator implements StreamingOperator {
    
    private static final Logger logger = LoggerFactory.getLogger(StreamingFilterOperator.class);
    
    private StreamingFilterConfig config;
    private Predicate<Row> filterPredicate;
    /**
     * Every row tested, whether it was kept or dropped.
     */
    private long processedCount;
    /**
     * Despite the name, this counts the rows that passed the predicate, not the rows removed.
     */
    private long filteredCount;
    private EventPublisher eventPublisher;
    
    @Override
    public String getOperatorId() {
        return "streaming-filter";
    }
    
    @Override
    public void init(StreamingContext context, Object config) throws StreamingException {
        if (!(config instanceof StreamingFilterConfig)) {
            throw new StreamingException("INVALID_CONFIG", "Expected StreamingFilterConfig");
        }
        
        this.config = (StreamingFilterConfig) config;
        this.filterPredicate = buildPredicate(this.config.getFilterItems());
        this.processedCount = 0;
        this.filteredCount = 0;
        this.eventPublisher = new EventPublisher(getOperatorId());
        
        eventPublisher.publish(EventType.OPERATOR_INIT);
    }
    
    @Override
    public Stream<Row> process(Stream<Row> inputStream) throws StreamingException {
        if (inputStream == null) {
            throw new StreamingException("NULL_INPUT", "Input stream cannot be null");
        }
        
        return inputStream
            .filter(row -> {
                boolean matches = filterPredicate.test(row);
                // The counters are updated under a lock because supportsParallel allows the stream
                // to run on several threads.
                synchronized (StreamingFilterOperator.this) {
                    processedCount++;
                    if (matches) {
                        filteredCount++;
                    }
                }
                return matches;
            })
            .onClose(() -> {
            });
    }
    
    @Override
    public void close() throws StreamingException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("processed", processedCount);
        payload.put("passed", filteredCount);
        eventPublisher.publish(EventType.OPERATOR_CLOSE, payload);
    }
    
    @Override
    public void checkpoint(CheckpointPosition position) throws StreamingException {
        // The offset counts rows tested, rejected ones included.
        position.setRecordOffset(processedCount);
        eventPublisher.checkpointCreate(getOperatorId(), processedCount);
    }
    
    @Override
    public void restore(CheckpointPosition position) throws StreamingException {
        if (position != null) {
            this.processedCount = position.getRecordOffset();
            eventPublisher.checkpointRestore(getOperatorId(), processedCount);
        }
    }
    
    @Override
    public boolean supportsParallel() {
        return true; // 过滤可以并行
    }
    
    @Override
    public String getOperatorType() {
        return "FILTER";
    }
    
    /**
     * 构建过滤谓词
     */
    private Predicate<Row> buildPredicate(List<StreamingFilterConfig.FilterItem> items) {
        return row -> {
            // result stays null only when there are no filter items, in which case every row
            // passes.
            Boolean result = null;
            
            for (int i = 0; i < items.size(); i++) {
                StreamingFilterConfig.FilterItem item = items.get(i);
                boolean conditionResult = evaluateCondition(row, item);
                
                // The first item's logical operator is never read.
                if (i == 0) {
                    result = conditionResult;
                } else {
                    String logicalOp = item.getLogicalOperator();
                    // Any value other than "OR", null included, is treated as AND. For example, A
                    // OR B AND C evaluates as (A OR B) AND C. Every condition is evaluated even
                    // when the outcome is already decided.
                    if ("OR".equalsIgnoreCase(logicalOp)) {
                        result = result || conditionResult;
                    } else { // AND
                        result = result && conditionResult;
                    }
                }
            }
            
            return result != null ? result : true;
        };
    }
    
    /**
     * 评估单个条件
     */
    private boolean evaluateCondition(Row row, StreamingFilterConfig.FilterItem item) {
        Object value = row.getValue(item.getField());
        Object compareValue = item.getValue();
        String operator = item.getOperator();
        
        // NULL检查
        if (value == null) {
            // When the column value is null, only an IS NULL operator passes. Every other
            // operator, "!=" included, rejects the row.
            return "IS NULL".equalsIgnoreCase(operator) || "is null".equalsIgnoreCase(operator);
        }
        
        switch (operator.toLowerCase()) {
            case "=":
            case "==":
                // equals is type-sensitive, so Integer 5 does not equal Long 5, and "5" does not
                // equal 5.
                return value.equals(compareValue);
            case "!=":
            case "<>":
                return !value.equals(compareValue);
            case ">":
                return compareValues(value, compareValue) > 0;
            case ">=":
                return compareValues(value, compareValue) >= 0;
            case "<":
                return compareValues(value, compareValue) < 0;
            case "<=":
                return compareValues(value, compareValue) <= 0;
            // This is plain substring containment, so % and _ are not wildcards and "%ab" matches
            // only values that contain "%ab" literally.
            case "like":
                return value.toString().contains(compareValue.toString());
            case "is null":
                return false;
            case "is not null":
                return value != null;
            default:
                // Unknown operators let every row with a non-null value through.
                return true;
        }
    }
    
    /**
     * 比较值
     */
    @SuppressWarnings("unchecked")
    private int compareValues(Object a, Object b) {
        if (a instanceof Comparable && b instanceof Comparable) {
            try {
                // Comparing values of different types, such as Integer 10 with String "9", throws
                // ClassCastException. The catch then compares the strings "10" and "9", which
                // gives a negative result.
                return ((Comparable<Object>) a).compareTo(b);
            } catch (Exception e) {
                // 比较失败，使用字符串比较
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
