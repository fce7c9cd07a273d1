/*
 * Mutable holder of streaming job settings with built-in defaults; setters store any value
 * unchecked, so zero or negative sizes reach whatever component reads them.
 */
package com.dornemex.abi.etl.streaming.config;

public class StreamingConfig {
    
    /**
     * Default 10000, ten times the default batch size in StreamingOutputConfig.
     */
    private int batchSize = 10000;
    private int checkpointInterval = 1000;
    /**
     * If passed to a BackPressureController, 1000 means pausing above 800 queued rows and resuming
     * below 200; the engine's own buffer default is 10000.
     */
    private int backPressureBufferSize = 1000;
    /**
     * Both features are on by default, so turning either off has to be explicit.
     */
    private boolean checkpointEnabled = true;
    private boolean backPressureEnabled = true;
    private int maxRetryCount = 3;
    private int parallelism = 1;
    private boolean incrementalEnabled = true;
    /**
     * Both storage paths are relative, so they resolve against the process's working directory
     * when used as file paths.
     */
    private String watermarkStoragePath = "./watermarks";
    private String checkpointStoragePath = "./checkpoints";
    
    public int getBatchSize() {
        return batchSize;
    }
    
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
    
    public int getCheckpointInterval() {
        return checkpointInterval;
    }
    
    public void setCheckpointInterval(int checkpointInterval) {
        this.checkpointInterval = checkpointInterval;
    }
    
    public int getBackPressureBufferSize() {
        return backPressureBufferSize;
    }
    
    public void setBackPressureBufferSize(int backPressureBufferSize) {
        this.backPressureBufferSize = backPressureBufferSize;
    }
    
    public boolean isCheckpointEnabled() {
        return checkpointEnabled;
    }
    
    public void setCheckpointEnabled(boolean checkpointEnabled) {
        this.checkpointEnabled = checkpointEnabled;
    }
    
    public boolean isBackPressureEnabled() {
        return backPressureEnabled;
    }
    
    public void setBackPressureEnabled(boolean backPressureEnabled) {
        this.backPressureEnabled = backPressureEnabled;
    }
    
    public int getMaxRetryCount() {
        return maxRetryCount;
    }
    
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
    
    public int getParallelism() {
        return parallelism;
    }
    
    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }
    
    public boolean isIncrementalEnabled() {
        return incrementalEnabled;
    }
    
    public void setIncrementalEnabled(boolean incrementalEnabled) {
        this.incrementalEnabled = incrementalEnabled;
    }
    
    public String getWatermarkStoragePath() {
        return watermarkStoragePath;
    }
    
    public void setWatermarkStoragePath(String watermarkStoragePath) {
        this.watermarkStoragePath = watermarkStoragePath;
    }
    
    public String getCheckpointStoragePath() {
        return checkpointStoragePath;
    }
    
    public void setCheckpointStoragePath(String checkpointStoragePath) {
        this.checkpointStoragePath = checkpointStoragePath;
    }
}
