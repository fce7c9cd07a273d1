/*
 * Holds the target shard size in bytes, defaulting to 20 GiB (21,474,836,480 bytes); the setter
 * stores any long as given.
 */
package com.dornemex.abi.duckdb.config;

/**
 * 分片配置
 */
public class ShardConfig {
    
    /**
     * 默认目标分片大小：20GB（字节）
     */
    public static final long DEFAULT_TARGET_SHARD_SIZE_BYTES = 20L * 1024 * 1024 * 1024;
    
    /**
     * 目标分片大小（字节）
     * 当分片大小接近此值时触发滚动
     */
    private long targetShardSizeBytes = DEFAULT_TARGET_SHARD_SIZE_BYTES;

    public long getTargetShardSizeBytes() {
        return targetShardSizeBytes;
    }

    public void setTargetShardSizeBytes(long targetShardSizeBytes) {
        this.targetShardSizeBytes = targetShardSizeBytes;
    }
}
