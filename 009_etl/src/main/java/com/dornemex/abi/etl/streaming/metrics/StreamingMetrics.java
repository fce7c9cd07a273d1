/*
 * Collects long-valued metrics in a concurrent map and times one run with a start and a stop
 * timestamp.
 */
package com.dornemex.abi.etl.streaming.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流式指标收集器
 */
public class StreamingMetrics {

    /**
     * Keys are operatorId + "." + metricName for recorded metrics, and the plain name for counters.
     */
    private final Map<String, Long> values = new ConcurrentHashMap<>();

    private long startTime;
    private long endTime;

    /**
     * 记录算子指标（覆盖旧值）
     */
    public void record(String operatorId, String metricName, long value) {
        values.put(operatorId + "." + metricName, value);
    }

    public void incrementCounter(String name) {
        // merge starts a missing counter at 1 and otherwise adds 1 atomically, so concurrent
        // increments are not lost.
        values.merge(name, 1L, Long::sum);
    }

    public void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public void stopTimer() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Gives the run time only after startTimer and then stopTimer; before stopTimer is first
     * called, endTime is 0 and the result is negative.
     */
    public long getExecutionTime() {
        return endTime - startTime;
    }
}
