/*
 * Collects per-operator execution statistics in memory, keyed by operator type and id joined with
 * an underscore. recordExecution creates a MetricSnapshot the first time a key appears and then
 * folds each run's time and row count into it. getAllMetrics returns a new map, but it holds the
 * same snapshot objects, so later recordings still show through it.
 */
package com.dornemex.abi.etl.batch.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 算子指标收集器
 */
public class OperatorMetrics {
    
    private final Map<String, MetricSnapshot> metrics = new ConcurrentHashMap<>();
    
    /**
     * 记录算子执行指标
     */
    public void recordExecution(String operatorType, String operatorId, 
                               long executionTimeMs, long rowCount) {
        String key = operatorType + "_" + operatorId;
        // computeIfAbsent on a ConcurrentHashMap creates at most one snapshot per key, even when
        // two threads record the same operator for the first time at once.
        MetricSnapshot snapshot = metrics.computeIfAbsent(
            key, 
            k -> new MetricSnapshot(operatorType, operatorId)
        );
        
        snapshot.addExecution(executionTimeMs, rowCount);
    }
    
    /**
     * 获取所有指标的快照
     */
    public Map<String, MetricSnapshot> getAllMetrics() {
        // Only the map is copied. Clearing this collector later leaves the returned map intact,
        // but its snapshots keep changing as new executions are recorded.
        return new ConcurrentHashMap<>(metrics);
    }
    
    /**
     * 获取单个指标
     */
    public MetricSnapshot getMetric(String operatorType, String operatorId) {
        return metrics.get(operatorType + "_" + operatorId);
    }
    
    /**
     * 清空所有指标
     */
    public void clear() {
        metrics.clear();
    }
    
    /**
     * 指标快照
     */
    public static class MetricSnapshot {
        private final String operatorType;
        private final String operatorId;
        private long totalExecutions = 0;
        private long totalTimeMs = 0;
        private long totalRows = 0;
        /**
         * Long.MAX_VALUE is a sentinel, so the first recorded time always becomes the minimum.
         * getMinTimeMs maps the sentinel back to 0 while nothing has been recorded.
         */
        private long minTimeMs = Long.MAX_VALUE;
        private long maxTimeMs = 0;
        
        public MetricSnapshot(String operatorType, String operatorId) {
            this.operatorType = operatorType;
            this.operatorId = operatorId;
        }
        
        /**
         * Synchronized so that the counter, the totals and the min/max of one execution are
         * updated together when several threads record into the same snapshot.
         */
        public synchronized void addExecution(long timeMs, long rowCount) {
            totalExecutions++;
            totalTimeMs += timeMs;
            totalRows += rowCount;
            minTimeMs = Math.min(minTimeMs, timeMs);
            maxTimeMs = Math.max(maxTimeMs, timeMs);
        }
        
        public long getAverageTimeMs() {
            // Integer division truncates: three runs totalling 10 ms give 3. With zero runs the
            // result is 0, which avoids dividing by zero.
            return totalExecutions > 0 ? totalTimeMs / totalExecutions : 0;
        }
        
        // Getters
        public String getOperatorType() {
            return operatorType;
        }
        
        public String getOperatorId() {
            return operatorId;
        }
        
        public long getTotalExecutions() {
            return totalExecutions;
        }
        
        public long getTotalTimeMs() {
            return totalTimeMs;
        }
        
        public long getTotalRows() {
            return totalRows;
        }
        
        public long getMinTimeMs() {
            return minTimeMs == Long.MAX_VALUE ? 0 : minTimeMs;
        }
        
        public long getMaxTimeMs() {
            return maxTimeMs;
        }
    }
}
