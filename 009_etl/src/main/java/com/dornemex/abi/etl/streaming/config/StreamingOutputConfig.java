/*
 * Describes where a streaming run writes its rows: a table, a file path or a stream, with a write
 * batch size, optional truncation and an optional primary key.
 */
package com.dornemex.abi.etl.streaming.config;

public class StreamingOutputConfig {
    
    private String outputTableName;
    private String outputPath;
    private OutputType outputType;
    /**
     * Default 1000, independent of the 10000 default batch size in StreamingConfig.
     */
    private int batchSize = 1000;
    private boolean truncateBeforeWrite;
    private String primaryKey;
    
    public enum OutputType {
        TABLE,
        FILE,
        STREAM
    }
    
    /**
     * Defaults to a TABLE target without truncation; the table name, path and primary key stay
     * null until set.
     */
    public StreamingOutputConfig() {
        this.outputType = OutputType.TABLE;
        this.truncateBeforeWrite = false;
    }
    
    public StreamingOutputConfig(String outputTableName) {
        // Chaining to the no-arg constructor keeps the TABLE and no-truncate defaults when only a
        // table name is given.
        this();
        this.outputTableName = outputTableName;
    }
    
    public String getOutputTableName() {
        return outputTableName;
    }
    
    public void setOutputTableName(String outputTableName) {
        this.outputTableName = outputTableName;
    }
    
    public String getOutputPath() {
        return outputPath;
    }
    
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
    
    public OutputType getOutputType() {
        return outputType;
    }
    
    public void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }
    
    public int getBatchSize() {
        return batchSize;
    }
    
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
    
    public boolean isTruncateBeforeWrite() {
        return truncateBeforeWrite;
    }
    
    public void setTruncateBeforeWrite(boolean truncateBeforeWrite) {
        this.truncateBeforeWrite = truncateBeforeWrite;
    }
    
    public String getPrimaryKey() {
        return primaryKey;
    }
    
    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
