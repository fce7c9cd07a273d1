/*
 * Holds one table's incremental sync progress: the checkpoint column, the highest value processed
 * so far, the row count, the last sync time, the execution ID, a version and an incremental flag.
 * FileWatermarkManager serializes this mutable bean whole and raises its version on each save.
 * getIncrementalCondition turns the column and value into a filter predicate.
 */
package com.dornemex.abi.etl.streaming.watermark;

import java.io.Serializable;

/**
 * 水位状态，记录每张表检查点列的同步进度。
 */
public class Watermark implements Serializable {

    /**
     * This value is fixed so saved files stay loadable, and changing it makes existing files fail
     * to deserialize, which the file manager reports as null.
     */
    private static final long serialVersionUID = 1L;

    /** 执行ID */
    private String executionId;

    /** 表名 */
    private String tableName;

    /** 检查点列名 */
    private String checkpointColumn;

    /** 已处理的最大值 */
    private long lastProcessedValue;

    /** 最后同步时间 */
    private String lastProcessedTime;

    /** 已处理行数 */
    private long processedRows;

    /** 水位版本 */
    private long version;

    /** 是否是增量同步 */
    private boolean isIncremental;

    public Watermark() {
        // Both constructors start at version 1, while lastProcessedValue and processedRows keep
        // their default of 0.
        this.version = 1;
    }

    public Watermark(String tableName, String checkpointColumn) {
        this();
        this.tableName = tableName;
        this.checkpointColumn = checkpointColumn;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCheckpointColumn() {
        return checkpointColumn;
    }

    public void setCheckpointColumn(String checkpointColumn) {
        this.checkpointColumn = checkpointColumn;
    }

    public long getLastProcessedValue() {
        return lastProcessedValue;
    }

    public void setLastProcessedValue(long lastProcessedValue) {
        this.lastProcessedValue = lastProcessedValue;
    }

    public String getLastProcessedTime() {
        return lastProcessedTime;
    }

    public void setLastProcessedTime(String lastProcessedTime) {
        this.lastProcessedTime = lastProcessedTime;
    }

    public long getProcessedRows() {
        return processedRows;
    }

    public void setProcessedRows(long processedRows) {
        this.processedRows = processedRows;
    }

    public void incrementProcessedRows() {
        this.processedRows++;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void incrementVersion() {
        // FileWatermarkManager.saveWatermark calls this before every write, so after two saves a
        // new watermark is stored with version 3.
        this.version++;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public void setIncremental(boolean incremental) {
        isIncremental = incremental;
    }

    /**
     * 获取增量同步的WHERE条件。
     * @return 增量同步的WHERE子句，如 "id > 1000"
     */
    public String getIncrementalCondition() {
        // The column name is inserted as is and the value as a decimal long, so column order_id
        // with the default value 0 gives order_id > 0, which leaves out rows at or below zero.
        return String.format("%s > %d", checkpointColumn, lastProcessedValue);
    }

    @Override
    public String toString() {
        // The version, execution ID, sync time and incremental flag are left out.
        return String.format("Watermark{table=%s, column=%s, value=%d, rows=%d}",
            tableName, checkpointColumn, lastProcessedValue, processedRows);
    }
}
