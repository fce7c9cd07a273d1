/*
 * Holds what one operator run reports: the table it wrote, row count, timing, column names,
 * metrics, and quality notes such as error columns and skipped filters. Fields are plain mutable
 * state set after construction; only metrics and totalCount start with non-default values.
 */
package com.dornemex.abi.etl.batch.api;

import java.util.List;

public class TransformResult {
    private String outputTableName;
    private long rowCount;
    private long executionTimeMs;
    private List<String> columns;
    private ExecutionMetrics metrics;
    private List<String> errorColumns;
    private List<String> skippedFilters;
    /**
     * A value of -1 marks that no total count is available; setTotalCount overwrites it with no
     * range check.
     */
    private long totalCount = -1; // -1表示不支持

    public TransformResult() {
        // Starts with an empty metrics object so getMetrics is non-null until setMetrics replaces
        // it, possibly with null.
        this.metrics = new ExecutionMetrics();
    }

    public String getOutputTableName() {
        return outputTableName;
    }

    public void setOutputTableName(String outputTableName) {
        this.outputTableName = outputTableName;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public long getExecutionTimeMs() {
        return executionTimeMs;
    }

    public void setExecutionTimeMs(long executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * Stores the caller's list reference without copying, so later edits to that list show through
     * getColumns; the error column and skipped filter setters behave the same way.
     */
    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public ExecutionMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(ExecutionMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Columns reported as error columns
     */
    public List<String> getErrorColumns() {
        // Null until set; unlike the context's error column set, this list is neither deduplicated
        // nor read-only.
        return errorColumns;
    }

    public void setErrorColumns(List<String> errorColumns) {
        this.errorColumns = errorColumns;
    }

    /**
     * Filter conditions reported as skipped
     */
    public List<String> getSkippedFilters() {
        return skippedFilters;
    }

    public void setSkippedFilters(List<String> skippedFilters) {
        this.skippedFilters = skippedFilters;
    }

    /**
     * 获取查询总数
     *
     * @return 总数，-1表示不支持
     */
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * 设置查询总数
     *
     * @param totalCount 总数
     */
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public String toString() {
        // Prints only the table name, row count and time; columns, metrics, totals and quality
        // lists are left out.
        return "TransformResult{" +
                "outputTableName='" + outputTableName + '\'' +
                ", rowCount=" + rowCount +
                ", executionTimeMs=" + executionTimeMs +
                '}';
    }
}
