/*
 * Mutable holder for a single mixed-use pool: total connection count, acquire timeout, estimated
 * memory per connection, and the DuckDB connection properties. Setters store values without
 * validation. Read and write caps are not kept here; ConcurrencyConfig derives them from the total
 * count.
 */
package com.dornemex.abi.duckdb.config;

/**
 * 连接池统一配置（单池：混合连接，同时支持读写）。
 * 连接池配置只关心总连接预算和基础超时/估算值；
 * 读写连接数可由 ConcurrencyConfig 的读写比例按总连接数推导。
 */
public class ConnectionPoolConfig {
    
    /**
     * 默认每连接预估内存：256MB
     */
    public static final long DEFAULT_PER_CONNECTION_ESTIMATED_MEMORY_BYTES = 256L * 1024 * 1024;

    /**
     * 默认 DuckDB 连接属性
     */
    private DuckDBConnectionProperties duckdbProperties = new DuckDBConnectionProperties();
    
    /**
     * 默认连接池总最大连接数。
     */
    public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 8;
    
    public int getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        // Any int is stored; ConcurrencyConfig's calculators still return at least 1 for
        // non-positive totals.
        this.maxTotalConnections = maxTotalConnections;
    }

    /**
     * 连接获取超时（毫秒）。
     * 当所有连接都在使用时，获取连接的等待超时时间。
     */
    public static final long DEFAULT_ACQUIRE_TIMEOUT_MILLIS = 60_000L;

    /**
     * 单连接预估内存（字节）。
     * 默认每连接 256MB，可根据实际情况进行调整。
     */
    private long perConnectionEstimatedMemoryBytes = DEFAULT_PER_CONNECTION_ESTIMATED_MEMORY_BYTES;

    // ================== 字段定义 ==================
    private int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
    /**
     * The loader overrides this from pool.acquireTimeoutMillis, separately from
     * ConcurrencyConfig's own timeout.
     */
    private long acquireTimeoutMillis = DEFAULT_ACQUIRE_TIMEOUT_MILLIS;

    // ================== 访问器 ==================

    public long getAcquireTimeoutMillis() {
        return acquireTimeoutMillis;
    }

    public void setAcquireTimeoutMillis(long acquireTimeoutMillis) {
        this.acquireTimeoutMillis = acquireTimeoutMillis;
    }

    public long getPerConnectionEstimatedMemoryBytes() {
        return perConnectionEstimatedMemoryBytes;
    }

    public void setPerConnectionEstimatedMemoryBytes(long perConnectionEstimatedMemoryBytes) {
        // The loader sets this either from configuration or from its share of physical memory, so
        // the 256MB default mostly survives only when the properties are null.
        this.perConnectionEstimatedMemoryBytes = perConnectionEstimatedMemoryBytes;
    }
    
    public DuckDBConnectionProperties getDuckdbProperties() {
        return duckdbProperties;
    }
    
    public void setDuckdbProperties(DuckDBConnectionProperties duckdbProperties) {
        // The given reference is stored and later returned as is, so changes made through either
        // reference are visible to both, and null is accepted.
        this.duckdbProperties = duckdbProperties;
    }
}
