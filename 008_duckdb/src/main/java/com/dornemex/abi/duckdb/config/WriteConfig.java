/*
 * Settings for bulk writes: whether to keep insertion order, a checkpoint threshold string, and
 * whether to trigger a checkpoint manually. The constructor is private, so instances come only
 * from defaults() or a Builder. A builder changes one instance in place and build() returns that
 * same object. Later builder calls therefore still change a config already handed out, and
 * repeated build() calls return one shared instance.
 */
package com.dornemex.abi.duckdb.config;

/**
 * 批量导入/写入配置
 *
 * 用于控制离线批量导入场景下的性能与数据可见性行为：
 * - preserveInsertionOrder：是否保持插入顺序（批量导入建议 false 以降低内存）
 * - checkpointThreshold：检点阈值（如 1GB），作为分批导入的“安全阈值”前提
 * - enableManualCheckpoint：在批次成功后是否显式触发检点（强制数据落盘刷新一次）
 */
public class WriteConfig {

    /**
     * 默认不保持插入顺序，降低内存占用、提高吞吐
     */
    public static final boolean DEFAULT_PRESERVE_INSERTION_ORDER = false;

    /**
     * 默认检点阈值：1GB（离线批量导入建议适当提高阈值，降低检点频率）
     */
    public static final String DEFAULT_CHECKPOINT_THRESHOLD = "1024MB";

    /**
     * 默认在批次/分片 FINALIZE 后显式触发一次 CHECKPOINT，确保数据可见
     */
    public static final boolean DEFAULT_ENABLE_MANUAL_CHECKPOINT = true;

    private boolean preserveInsertionOrder = DEFAULT_PRESERVE_INSERTION_ORDER;
    private String checkpointThreshold = DEFAULT_CHECKPOINT_THRESHOLD;
    private boolean enableManualCheckpoint = DEFAULT_ENABLE_MANUAL_CHECKPOINT;

    /**
     * The field initializers supply the defaults, so defaults() gives false, "1024MB" and true.
     */
    private WriteConfig() {
        // 通过 builder 构建
    }

    public static Builder builder() {
        return new Builder();
    }

    public static WriteConfig defaults() {
        return new WriteConfig();
    }

    public boolean isPreserveInsertionOrder() {
        return preserveInsertionOrder;
    }

    public String getCheckpointThreshold() {
        return checkpointThreshold;
    }

    public boolean isEnableManualCheckpoint() {
        return enableManualCheckpoint;
    }

    public static class Builder {
        /**
         * Each builder owns exactly one config, created when the builder is created.
         */
        private final WriteConfig config = new WriteConfig();

        public Builder preserveInsertionOrder(boolean preserveInsertionOrder) {
            config.preserveInsertionOrder = preserveInsertionOrder;
            return this;
        }

        public Builder checkpointThreshold(String checkpointThreshold) {
            // Null or empty text leaves the current threshold, either "1024MB" or a value set
            // earlier.
            if (checkpointThreshold != null && !checkpointThreshold.isEmpty()) {
                config.checkpointThreshold = checkpointThreshold;
            }
            return this;
        }

        public Builder enableManualCheckpoint(boolean enableManualCheckpoint) {
            config.enableManualCheckpoint = enableManualCheckpoint;
            return this;
        }

        public WriteConfig build() {
            // No copy is made; the builder's single instance is returned.
            return config;
        }
    }
}
