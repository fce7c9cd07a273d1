/*
 * Plain holder for streaming source settings. The defaults are an empty primary-key list, batch
 * size 0 and fullLoad false.
 */
package com.dornemex.abi.etl.streaming.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Source settings: the table to read, the watermark column for incremental reads, the ordering
 * keys and the row limit per run. With no setters called, the read is incremental with no limit.
 */
public class StreamingSourceConfig {

    private String tableName;
    private String watermarkColumn;
    /**
     * Starts as an empty list rather than null, so callers can add keys to the returned list
     * directly.
     */
    private List<String> primaryKeys = new ArrayList<>();
    /**
     * 0 or less means no LIMIT.
     */
    private int batchSize;
    private boolean fullLoad;

    public StreamingSourceConfig() {
    }

    /**
     * Sets only the table and watermark column, and the rest keep their defaults; for example,
     * ("orders", "updated_at") gives an incremental read of orders with no row limit.
     */
    public StreamingSourceConfig(String tableName, String watermarkColumn) {
        this.tableName = tableName;
        this.watermarkColumn = watermarkColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getWatermarkColumn() {
        return watermarkColumn;
    }

    public void setWatermarkColumn(String watermarkColumn) {
        this.watermarkColumn = watermarkColumn;
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public void setPrimaryKeys(List<String> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * The value is stored unchecked; a negative size is kept and, like 0, means no limit.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isFullLoad() {
        return fullLoad;
    }

    public void setFullLoad(boolean fullLoad) {
        this.fullLoad = fullLoad;
    }
}
