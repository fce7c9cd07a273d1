package com.dornemex.abi.duckdb.config;

import java.util.HashMap;
import java.util.Map;

/**
 * DuckDB 连接级属性配置。
 * 封装 DuckDB 通过 JDBC 连接属性或连接初始化语句设置的配置选项。
 *
 * 使用示例：
 * <pre>
 * DuckDBConnectionProperties props = new DuckDBConnectionProperties();
 * props.setMemoryLimit("10GB");
 * props.setThreads(4);
 * props.setCheckpointThreshold("1GB");
 * props.setPreserveInsertionOrder(false);
 * 
 * // 转换为 JDBC 属性
 * Map&lt;String, String&gt; jdbcProps = props.toJdbcProperties();
 * 
 * // 获取连接初始化时需要设置的配置
 * Map&lt;String, String&gt; initSettings = props.getInitSqlSettings();
 * </pre>
 */
public class DuckDBConnectionProperties {
    
    // === JDBC 连接属性键名 ===
    
    /** 最大内存限制（字符串格式，如 "10GB"） */
    public static final String JDBC_MEMORY_LIMIT = "memory_limit";
    
    /** 线程数（影响 CPU 并发性能） */
    public static final String JDBC_THREADS = "threads";
    
    /** 内存检查点阈值（字符串格式，如 "16MB"） */
    public static final String JDBC_CHECKPOINT_THRESHOLD = "checkpoint_threshold";
    
    /** 是否保持插入顺序（限制 DuckDB 重排序行以节省内存） */
    public static final String JDBC_PRESERVE_INSERTION_ORDER = "preserve_insertion_order";
    
    /** 是否立即检点 */
    public static final String JDBC_IMMEDIATE_CHECKPOINT_MODE = "immediate_checkpoint_mode";
    
    /** DuckDB 临时目录（用于外部排序溢出） */
    public static final String JDBC_TEMP_DIRECTORY = "temp_directory";
    
    // === 默认值 ===
    
    /** 默认检查点阈值 16MB */
    public static final String DEFAULT_CHECKPOINT_THRESHOLD = "16MB";
    
    /** 默认不保持插入顺序，减少内存占用 */
    public static final boolean DEFAULT_PRESERVE_INSERTION_ORDER = false;
    
    /** 默认不立即检点 */
    public static final boolean DEFAULT_IMMEDIATE_CHECKPOINT_MODE = false;

    // === 属性字段 ===
    
    /**
     * 最大内存限制（字符串格式，如 "10GB", "512MiB", "4GB"）。
     * 超过时 DuckDB 将溢出到磁盘。
     */
    private String memoryLimit;
    
    /**
     * 线程数（影响 CPU 并发性能）。
     */
    private Integer threads;
    
    /**
     * 内存检查点阈值（字符串格式，如 "16MB", "1GB"）。
     * 超过时触发检点，刷新内存数据到磁盘。
     */
    private String checkpointThreshold = DEFAULT_CHECKPOINT_THRESHOLD;
    
    /**
     * 是否保持插入顺序。
     * 设为 false 可减少内存占用，允许 DuckDB 重排序行。
     */
    private Boolean preserveInsertionOrder = DEFAULT_PRESERVE_INSERTION_ORDER;
    
    /**
     * 是否立即检点。
     */
    private Boolean immediateCheckpointMode = DEFAULT_IMMEDIATE_CHECKPOINT_MODE;
    
    /**
     * 临时目录路径（用于外部排序溢出等）。
     */
    private String tempDirectory;
    
    /**
     * 其他未明确定义但可能需要的 JDBC 属性。
     * 允许扩展非标准的或自定义的连接属性。
     */
    private Map<String, String> customProperties = new HashMap<>();

    // === 构造函数 ===
    
    /**
     * 构造默认配置。
     */
    public DuckDBConnectionProperties() {
    }

    // === 核心方法 ===
    
    /**
     * 获取 DuckDB JDBC 连接属性。
     * 包含所有非 null 的属性以及自定义属性。
     * 
     * @return 包含非 null 属性的 Map 对象
     */
    public Map<String, String> toJdbcProperties() {
        // HashMap, so iteration order of the returned properties is not the insertion order below.
        java.util.Map<String, String> props = new HashMap<>();
        
        if (memoryLimit != null) {
            props.put(JDBC_MEMORY_LIMIT, memoryLimit);
        }
        if (threads != null) {
            props.put(JDBC_THREADS, threads.toString());
        }
        // checkpoint_threshold, preserve_insertion_order and immediate_checkpoint_mode have
        // non-null defaults, so they appear unless set to null. memory_limit, threads and
        // temp_directory appear only once set.
        if (checkpointThreshold != null) {
            props.put(JDBC_CHECKPOINT_THRESHOLD, checkpointThreshold);
        }
        if (preserveInsertionOrder != null) {
            props.put(JDBC_PRESERVE_INSERTION_ORDER, preserveInsertionOrder.toString());
        }
        if (immediateCheckpointMode != null) {
            props.put(JDBC_IMMEDIATE_CHECKPOINT_MODE, immediateCheckpointMode.toString());
        }
        if (tempDirectory != null) {
            props.put(JDBC_TEMP_DIRECTORY, tempDirectory);
        }
        
        // 添加自定义属性
        props.putAll(customProperties);
        
        return props;
    }
    
    /**
     * 获取用于连接初始化（initSql）的配置 Map key-value。
     * 这些配置可以在连接初始化时执行 SET 语句。
     * 
     * <p>包含以下非 null 配置：
     * <ul>
     *   <li>memory_limit - 内存限制</li>
     *   <li>threads - 线程数</li>
     *   <li>preserve_insertion_order - 是否保持插入顺序</li>
     *   <li>temp_directory - 临时目录</li>
     * </ul>
     * 
     * @return 连接初始化时可以设置的属性 Map 对象
     */
    public Map<String, String> getInitSqlSettings() {
        // Excludes checkpoint_threshold and immediate_checkpoint_mode; only toJdbcProperties
        // carries them.
        Map<String, String> settings = new HashMap<>();
        
        if (memoryLimit != null) {
            settings.put(JDBC_MEMORY_LIMIT, memoryLimit);
        }
        if (threads != null) {
            settings.put(JDBC_THREADS, threads.toString());
        }
        // With a default instance, this map holds just preserve_insertion_order=false.
        if (preserveInsertionOrder != null) {
            settings.put(JDBC_PRESERVE_INSERTION_ORDER, preserveInsertionOrder.toString());
        }
        if (tempDirectory != null) {
            settings.put(JDBC_TEMP_DIRECTORY, tempDirectory);
        }
        // 注意：不包含 checkpoint_threshold
        
        return settings;
    }
    
    // === Getters / Setters ===
    
    public String getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(String memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public Integer getThreads() {
        return threads;
    }

    public void setThreads(Integer threads) {
        // Setting null drops "threads" from both generated maps.
        this.threads = threads;
    }

    public String getCheckpointThreshold() {
        return checkpointThreshold;
    }

    public void setCheckpointThreshold(String checkpointThreshold) {
        this.checkpointThreshold = checkpointThreshold;
    }

    public Boolean getPreserveInsertionOrder() {
        return preserveInsertionOrder;
    }

    public void setPreserveInsertionOrder(Boolean preserveInsertionOrder) {
        this.preserveInsertionOrder = preserveInsertionOrder;
    }

    public Boolean getImmediateCheckpointMode() {
        return immediateCheckpointMode;
    }

    public void setImmediateCheckpointMode(Boolean immediateCheckpointMode) {
        this.immediateCheckpointMode = immediateCheckpointMode;
    }

    public String getTempDirectory() {
        return tempDirectory;
    }

    public void setTempDirectory(String tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    public Map<String, String> getCustomProperties() {
        // Returns the live map. Changes to it show up in later toJdbcProperties calls.
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        // Stored by reference. Passing null makes toJdbcProperties and addCustomProperty throw
        // NullPointerException.
        this.customProperties = customProperties;
    }

    /**
     * 添加自定义 JDBC 属性。
     * 
     * @param key 属性键名
     * @param value 属性值
     */
    public void addCustomProperty(String key, String value) {
        // A repeated key overwrites the earlier value.
        this.customProperties.put(key, value);
    }
}
