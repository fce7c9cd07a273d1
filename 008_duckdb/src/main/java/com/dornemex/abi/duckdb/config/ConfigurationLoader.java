/*
 * Turns a flat Properties object with "duckdb."-prefixed keys into typed config objects, one
 * static loader per object. Each loader starts from that object's own defaults and only overwrites
 * fields whose keys are present, and a null Properties gives plain defaults everywhere. The getInt
 * and getLong helpers fall back to the default on missing, empty or unparseable text, but the
 * ratio and threads keys are parsed directly, so malformed text there throws. loadPoolConfig first
 * writes a computed per-connection memory value into the caller's Properties when that key is
 * absent, then reads it back like any other key.
 */
package com.dornemex.abi.duckdb.config;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Properties;

/**
 * 配置装载器，负责从 Properties 装载配置。
 * 
 * 配置约定（可外部化）：
 * - 统一前缀：duckdb.
 * - 命名空间：
 *   - duckdb.dataDir：数据目录（优先级最高）
 *   - duckdb.write.*：离线写入/导入策略
 *   - duckdb.pool.*：连接池（以 maxTotalConnections 为主）
 *   - duckdb.connection.*：DuckDB 连接级属性（送入 JDBC PRAGMA）
 *   - duckdb.concurrency.*：读写连接比例与获取超时
 *   - duckdb.shard.*：分片策略（目标大小）
 */
public class ConfigurationLoader {
    
    // 统一前缀
    public static final String PREFIX = "duckdb.";

    // 数据目录（优先级最高）
    public static final String DATA_DIR = PREFIX + "dataDir";

    // 分片
    public static final String SHARD_TARGET_SIZE = PREFIX + "shard.targetSizeBytes";

    // 批量导入/写入策略
    public static final String IMPORT_PRESERVE_ORDER = PREFIX + "write.preserveInsertionOrder";
    public static final String IMPORT_CHECKPOINT_THRESHOLD = PREFIX + "write.checkpointThreshold";
    public static final String IMPORT_ENABLE_MANUAL_CHECKPOINT = PREFIX + "write.enableManualCheckpoint";

    // 连接池配置（单池）
    public static final String POOL_TOTAL_CONNECTIONS = PREFIX + "pool.maxTotalConnections";
    /**
     * When this key is absent, applyDynamicDefaults stores a computed value under it before
     * loadPoolConfig reads it.
     */
    public static final String POOL_PER_CONNECTION_MEMORY = PREFIX + "pool.perConnectionMemoryBytes";
    public static final String POOL_ACQUIRE_TIMEOUT = PREFIX + "pool.acquireTimeoutMillis";

    // DuckDB 连接属性（送入 JDBC PRAGMA）
    public static final String CONN_MEMORY_LIMIT = PREFIX + "connection.memoryLimit";
    public static final String CONN_THREADS = PREFIX + "connection.threads";
    public static final String CONN_CHECKPOINT_THRESHOLD = PREFIX + "connection.checkpointThreshold";
    public static final String CONN_PRESERVE_ORDER = PREFIX + "connection.preserveInsertionOrder";
    public static final String CONN_TEMP_DIRECTORY = PREFIX + "connection.tempDirectory";

    // 支持读写连接池比例
    public static final String CONCURRENCY_MAX_READ_RATIO = PREFIX + "concurrency.maxReadRatio";
    public static final String CONCURRENCY_MAX_WRITE_RATIO = PREFIX + "concurrency.maxWriteRatio";
    /**
     * This timeout is separate from pool.acquireTimeoutMillis; each is loaded into a different
     * object.
     */
    public static final String CONCURRENCY_ACQUIRE_TIMEOUT = PREFIX + "concurrency.acquireTimeoutMillis";

    /**
     * 装载基础设施配置
     */
    public static StorageConfig loadStorageConfig(Properties props) {
        String dataDir = null;
        if (props != null) {
            dataDir = getString(props, DATA_DIR, null);
        }
        // The metadata file name cannot be set from properties; passing null makes StorageConfig
        // use its default name, and a missing or empty dataDir likewise becomes "./duckdb_data".
        return new StorageConfig(dataDir, null);
    }

    /**
     * 装载写入配置
     */
    public static WriteConfig loadImportConfig(Properties props) {
        WriteConfig.Builder builder = WriteConfig.builder();
        if (props != null) {
            // getBoolean treats only "true" (any case) as true. An empty threshold string reaches
            // the builder, which ignores it and keeps "1024MB".
            builder.preserveInsertionOrder(getBoolean(props, IMPORT_PRESERVE_ORDER, false))
                    .checkpointThreshold(getString(props, IMPORT_CHECKPOINT_THRESHOLD, "1024MB"))
                    .enableManualCheckpoint(getBoolean(props, IMPORT_ENABLE_MANUAL_CHECKPOINT, true));
        }
        return builder.build();
    }
    
    /**
     * 装载分片配置
     */
    public static ShardConfig loadShardConfig(Properties props) {
        ShardConfig config = new ShardConfig();
        if (props != null) {
            // Missing, empty or non-numeric text keeps the 20 GiB default; any parseable long,
            // zero or negative included, is stored as given.
            config.setTargetShardSizeBytes(getLong(props, SHARD_TARGET_SIZE, ShardConfig.DEFAULT_TARGET_SHARD_SIZE_BYTES));
        }
        return config;
    }
    
    /**
     * 装载连接池配置（单池）。
     *
     * 参考规则：
     * - 连接数：默认 8，可通过 duckdb.pool.maxTotalConnections 覆盖
     * - 获取超时：默认 60000ms，可通过 duckdb.pool.acquireTimeoutMillis 覆盖
     * - 每连接内存：未显式配置时，按“可用内存 × 80% / maxTotalConnections”动态计算
     * - DuckDB 连接级属性：解析 duckdb.connection.*
     */
    public static ConnectionPoolConfig loadPoolConfig(Properties props) {
        ConnectionPoolConfig config = new ConnectionPoolConfig();
        if (props == null) {
            // Returning here skips the memory calculation, so per-connection memory stays at the
            // 256MB default.
            return config;
        }
        
        // This must run before the reads below. It adds the per-connection memory key to the
        // caller's own Properties, so the caller still sees it afterwards and a second load reuses
        // it instead of recomputing.
        applyDynamicDefaults(props);
        
        config.setMaxTotalConnections(getInt(props, POOL_TOTAL_CONNECTIONS, ConnectionPoolConfig.DEFAULT_MAX_TOTAL_CONNECTIONS));
        // The 256MB fallback applies here only when the key was already present but empty or
        // non-numeric, because containsKey then skipped the calculation.
        config.setPerConnectionEstimatedMemoryBytes(
            getLong(props, POOL_PER_CONNECTION_MEMORY, ConnectionPoolConfig.DEFAULT_PER_CONNECTION_ESTIMATED_MEMORY_BYTES));
        config.setAcquireTimeoutMillis(getLong(props, POOL_ACQUIRE_TIMEOUT, ConnectionPoolConfig.DEFAULT_ACQUIRE_TIMEOUT_MILLIS));

        // DuckDB 连接属性
        config.setDuckdbProperties(loadDuckDBConnectionProperties(props));
        
        return config;
    }
    
    /**
     * 从 Properties 装载 DuckDB 连接配置。
     *
     * 键名约定（duckdb.connection.*）：
     * - duckdb.connection.memoryLimit
     * - duckdb.connection.threads
     * - duckdb.connection.checkpointThreshold
     * - duckdb.connection.preserveInsertionOrder
     * - duckdb.connection.tempDirectory
     */
    public static DuckDBConnectionProperties loadDuckDBConnectionProperties(Properties props) {
        DuckDBConnectionProperties config = new DuckDBConnectionProperties();
        if (props == null) {
            return config;
        }
        // getString returns null only when the key is absent, so an empty string is still passed
        // on as the memory limit.
        String memoryLimit = getString(props, CONN_MEMORY_LIMIT, null);
        if (memoryLimit != null) {
            config.setMemoryLimit(memoryLimit);
        }
        // Empty text is skipped, but non-numeric text throws NumberFormatException instead of
        // falling back to a default.
        String threads = props.getProperty(CONN_THREADS);
        if (threads != null && !threads.isEmpty()) {
            config.setThreads(Integer.parseInt(threads));
        }
        String checkpointThreshold = getString(props, CONN_CHECKPOINT_THRESHOLD, null);
        // If this key is absent, DuckDBConnectionProperties keeps its own "16MB" default rather
        // than the "1024MB" used for writes.
        if (checkpointThreshold != null) {
            config.setCheckpointThreshold(checkpointThreshold);
        }
        String preserveOrder = props.getProperty(CONN_PRESERVE_ORDER);
        if (preserveOrder != null && !preserveOrder.isEmpty()) {
            // Only "true" in any case gives true; any other non-empty text, such as "yes", sets
            // false.
            config.setPreserveInsertionOrder(Boolean.parseBoolean(preserveOrder));
        }
        String tempDir = getString(props, CONN_TEMP_DIRECTORY, null);
        if (tempDir != null) {
            config.setTempDirectory(tempDir);
        }
        return config;
    }
    
    /**
     * 装载并发配置（读写连接比例）
     */
    public static ConcurrencyConfig loadConcurrencyConfig(Properties props) {
        ConcurrencyConfig config = new ConcurrencyConfig();
        if (props == null) {
            return config;
        }
        
        // 加载最大读连接比例
        String maxReadRatio = props.getProperty(CONCURRENCY_MAX_READ_RATIO);
        if (maxReadRatio != null && !maxReadRatio.isEmpty()) {
            // Unparseable text throws NumberFormatException and an out-of-range number throws
            // IllegalArgumentException from the setter, so a bad ratio aborts the whole load.
            config.setMaxReadRatio(Double.parseDouble(maxReadRatio));
        }
        
        // 加载最大写连接比例
        String maxWriteRatio = props.getProperty(CONCURRENCY_MAX_WRITE_RATIO);
        if (maxWriteRatio != null && !maxWriteRatio.isEmpty()) {
            config.setMaxWriteRatio(Double.parseDouble(maxWriteRatio));
        }
        
        // 加载获取超时时间
        config.setAcquireTimeoutMillis(
            getLong(props, CONCURRENCY_ACQUIRE_TIMEOUT, ConcurrencyConfig.DEFAULT_ACQUIRE_TIMEOUT_MILLIS));
        
        return config;
    }
    
    // ========== 工具方法 ==========
    
    private static int getInt(Properties props, String key, int defaultValue) {
        // Missing, empty or non-numeric text, including "8.0" or text with surrounding spaces,
        // yields defaultValue.
        String value = props.getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    private static long getLong(Properties props, String key, long defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Text other than "true" gives false, not defaultValue, so "1" turns off a flag whose default
     * is true.
     */
    private static boolean getBoolean(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }
    
    private static String getString(Properties props, String key, String defaultValue) {
        // The default is used only when the key is missing; a key set to an empty string returns
        // "".
        return props.getProperty(key, defaultValue);
    }

    /**
     * 如果未显式指定每连接内存，则根据系统信息动态计算默认值：
     * perConnectionMemoryBytes = (totalMemoryMinusJvmMax * 0.8) / maxTotalConnections
     */
    private static void applyDynamicDefaults(Properties props) {
        // containsKey sees only entries stored directly in this Properties. A value supplied
        // solely through a defaults Properties still triggers the calculation, and the direct
        // entry then shadows it.
        if (!props.containsKey(POOL_PER_CONNECTION_MEMORY)) {
            long calculatedMemory = calculatePerConnectionMemoryBytes(props);
            props.setProperty(POOL_PER_CONNECTION_MEMORY, String.valueOf(calculatedMemory));
        }
    }

    private static long calculatePerConnectionMemoryBytes(Properties props) {
        // The count is read as a long with the same fallback to 8 as the pool loader, so the
        // divisor matches the value loadPoolConfig stores.
        long maxTotalConnections = getLong(props, POOL_TOTAL_CONNECTIONS, ConnectionPoolConfig.DEFAULT_MAX_TOTAL_CONNECTIONS);

        // 每连接内存 = (物理内存总大小 - JVM 最大堆内存) * 80% / 连接数
        long totalPhysicalMemory = getTotalPhysicalMemory();
        // maxMemory returns Long.MAX_VALUE when the heap has no limit, which drives the
        // subtraction below negative.
        long maxHeapMemory = Runtime.getRuntime().maxMemory();
        
        long availableMemory = totalPhysicalMemory - maxHeapMemory;
        // When the heap limit is at least the physical memory, the full physical size is used
        // instead, so the result stays positive.
        if (availableMemory <= 0) {
            // 如果内存总大小小于JVM最大内存，使用内存总大小
            availableMemory = totalPhysicalMemory;
        }
        
        // The cast applies to the 80% product before the division. Example: 16 GiB physical minus
        // a 4 GiB heap leaves 12 GiB; 80% is about 9.6 GiB, and over 8 connections that is about
        // 1.2 GiB each.
        return (long)(availableMemory * 0.8) / maxTotalConnections;
    }
    
    /**
     * 获取系统物理内存总大小。
     * 优先使用 JVM 提供的 OperatingSystemMXBean，如果不可用则使用默认值 6GB。
     * 
     * @return 物理内存总大小（字节）
     */
    private static long getTotalPhysicalMemory() {
        try {
            // The cast needs the com.sun.management extension of the platform bean. If it fails,
            // the catch below returns 6 GiB, and the same happens when reading the size throws.
            OperatingSystemMXBean osBean = 
                (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            return osBean.getTotalPhysicalMemorySize();
        } catch (Exception e) {
            // 如果无法获取，使用默认值 6GB
            return 6L * 1024 * 1024 * 1024;
        }
    }

}
