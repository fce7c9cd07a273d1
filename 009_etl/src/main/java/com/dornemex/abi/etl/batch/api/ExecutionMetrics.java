package com.dornemex.abi.etl.batch.api;

import java.util.HashMap;
import java.util.Map;

public class ExecutionMetrics {
    private Map<String, Long> counters = new HashMap<>();
    private Map<String, String> properties = new HashMap<>();

    private long startTime;
    private long endTime;

    private Map<String, Long> vertexExecutionTimes = new HashMap<>();

    public void incrementCounter(String name) {
        // A counter that was never set counts as 0, so the first call stores 1.
        counters.put(name, counters.getOrDefault(name, 0L) + 1);
    }

    public void setCounter(String name, long value) {
        counters.put(name, value);
    }

    public long getCounter(String name) {
        return counters.getOrDefault(name, 0L);
    }

    public Map<String, Long> getAllCounters() {
        return new HashMap<>(counters);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, String> getAllProperties() {
        return new HashMap<>(properties);
    }

    public void startTimer() {
        // getExecutionTime is endTime minus startTime, and both start at 0, so the value means
        // something only after startTimer and then stopTimer.
        startTime = System.currentTimeMillis();
    }

    public void stopTimer() {
        endTime = System.currentTimeMillis();
    }

    public long getExecutionTime() {
        return endTime - startTime;
    }

    /**
     * Record execution time for a specific vertex
     *
     * @param vertexId Vertex identifier
     * @param executionTimeMs Execution time in milliseconds
     */
    public void recordVertexExecution(String vertexId, long executionTimeMs) {
        // A second record for the same vertex replaces the first. Times are not summed.
        vertexExecutionTimes.put(vertexId, executionTimeMs);
    }

    /**
     * Get execution time for a specific vertex
     *
     * @param vertexId Vertex identifier
     * @return Execution time in milliseconds, or 0 if not recorded
     */
    public long getVertexExecutionTime(String vertexId) {
        return vertexExecutionTimes.getOrDefault(vertexId, 0L);
    }

    /**
     * Get all vertex execution times
     *
     * @return Map of vertex IDs to execution times
     */
    public Map<String, Long> getAllVertexExecutionTimes() {
        return new HashMap<>(vertexExecutionTimes);
    }

    /**
     * Get vertex execution time summary
     *
     * @return Formatted summary of vertex execution times
     */
    public String getVertexExecutionSummary() {
        if (vertexExecutionTimes.isEmpty()) {
            return "No vertex execution times recorded";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("Vertex Execution Times:\n");
        
        long totalVertexTime = 0;
        // HashMap iteration order is unspecified, so vertex lines appear in no fixed order.
        for (Map.Entry<String, Long> entry : vertexExecutionTimes.entrySet()) {
            sb.append(String.format("  %s: %d ms\n", entry.getKey(), entry.getValue()));
            totalVertexTime += entry.getValue();
        }
        
        sb.append(String.format("  Total (excluding overhead): %d ms\n", totalVertexTime));
        
        // Coverage is skipped when the total time is 0 or less, which avoids dividing by zero.
        // Example: vertex times summing to 450 ms over a 600 ms run give 75.00%.
        if (getExecutionTime() > 0) {
            double percentage = (totalVertexTime * 100.0) / getExecutionTime();
            sb.append(String.format("  Coverage: %.2f%% of total time\n", percentage));
        }
        
        return sb.toString();
    }
}
