/*
 * Mutable holder for the outcome and counters of a streaming ETL run. A new instance starts as
 * successful, with fresh StreamingMetrics and zero counts. The caller builds it up during the run
 * with addProcessedRows, addBytes and incrementBatchCount, and sets the remaining values directly.
 * Nothing in the class derives one field from another.
 */
package com.dornemex.abi.etl.streaming.api;

import com.dornemex.abi.etl.streaming.metrics.StreamingMetrics;

/**
 * 流式ETL执行结果
 * 包含执行过程中的统计信息
 */
public class StreamingResult {
    private String outputTableName;
    /**
     * Set in one step by the caller, while processedRowCount can also be accumulated batch by
     * batch.
     */
    private long totalRowCount;
    private long processedRowCount;
    /**
     * Stored as given; the class does not time anything itself.
     */
    private long executionTimeMs;
    private String finalWatermark;
    private boolean success;
    private String errorMessage;
    private StreamingMetrics metrics;
    private int batchCount;
    private long bytesProcessed;
    /**
     * Only stored; it is not computed from the row count and execution time here.
     */
    private long recordsPerSecond;
    
    public StreamingResult() {
        this.metrics = new StreamingMetrics();
        // Success is the default, so a failed run must be marked with setSuccess(false).
        this.success = true;
        this.batchCount = 0;
    }
    
    public String getOutputTableName() {
        return outputTableName;
    }
    
    public void setOutputTableName(String outputTableName) {
        this.outputTableName = outputTableName;
    }
    
    public long getTotalRowCount() {
        return totalRowCount;
    }
    
    public void setTotalRowCount(long totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
    
    public long getProcessedRowCount() {
        return processedRowCount;
    }
    
    public void setProcessedRowCount(long processedRowCount) {
        this.processedRowCount = processedRowCount;
    }
    
    public long getExecutionTimeMs() {
        return executionTimeMs;
    }
    
    public void setExecutionTimeMs(long executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }
    
    public String getFinalWatermark() {
        return finalWatermark;
    }
    
    public void setFinalWatermark(String finalWatermark) {
        this.finalWatermark = finalWatermark;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public StreamingMetrics getMetrics() {
        return metrics;
    }
    
    public void setMetrics(StreamingMetrics metrics) {
        // Replaces the metrics instance created in the constructor.
        this.metrics = metrics;
    }
    
    public int getBatchCount() {
        return batchCount;
    }
    
    public void setBatchCount(int batchCount) {
        // Overwrites any count built up through incrementBatchCount.
        this.batchCount = batchCount;
    }
    
    public void incrementBatchCount() {
        this.batchCount++;
    }
    
    public long getBytesProcessed() {
        return bytesProcessed;
    }
    
    public void setBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
    }
    
    public long getRecordsPerSecond() {
        return recordsPerSecond;
    }
    
    public void setRecordsPerSecond(long recordsPerSecond) {
        this.recordsPerSecond = recordsPerSecond;
    }
    
    public void addProcessedRows(long rows) {
        // Adds to the running total; two batches of 500 rows give 1000.
        this.processedRowCount += rows;
    }
    
    public void addBytes(long bytes) {
        // Accumulates the same way as rows, in whatever byte unit the caller uses.
        this.bytesProcessed += bytes;
    }
    
    @Override
    public String toString() {
        // Leaves out errorMessage, metrics, bytesProcessed and recordsPerSecond.
        return "StreamingResult{" +
                "outputTableName='" + outputTableName + '\'' +
                ", totalRowCount=" + totalRowCount +
                ", processedRowCount=" + processedRowCount +
                ", executionTimeMs=" + executionTimeMs +
                ", finalWatermark='" + finalWatermark + '\'' +
                ", success=" + success +
                ", batchCount=" + batchCount +
                '}';
    }
}
