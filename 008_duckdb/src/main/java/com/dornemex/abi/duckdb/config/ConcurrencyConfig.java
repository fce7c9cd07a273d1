/*
 * Holds a read ratio, a write ratio and an acquire timeout, and turns a total connection count
 * into a cap for each kind by multiplying it by the ratio. The two ratio setters reject values
 * outside (0, 1], while the timeout setter accepts any long. The ratios are independent, so
 * together they may exceed 1; the defaults sum to 1.2.
 */
package com.dornemex.abi.duckdb.config;

/**
 * 并发配置（读写连接比例）
 */
public class ConcurrencyConfig {
    /**
     * 默认最大读连接比例
     */
    public static final double DEFAULT_MAX_READ_RATIO = 0.7;

    /**
     * 默认最大写连接比例
     */
    public static final double DEFAULT_MAX_WRITE_RATIO = 0.5;

    /**
     * 默认连接获取超时时间（60秒）
     */
    public static final long DEFAULT_ACQUIRE_TIMEOUT_MILLIS = 60_000L;

    /**
     * 最大读连接占总连接数的比例
     */
    private double maxReadRatio = DEFAULT_MAX_READ_RATIO;

    /**
     * 最大写连接占总连接数的比例
     */
    private double maxWriteRatio = DEFAULT_MAX_WRITE_RATIO;

    /**
     * 连接获取超时时间（毫秒）
     */
    private long acquireTimeoutMillis = DEFAULT_ACQUIRE_TIMEOUT_MILLIS;

    public double getMaxReadRatio() {
        return maxReadRatio;
    }

    public void setMaxReadRatio(double maxReadRatio) {
        // Zero and negative ratios are rejected, and exactly 1.0 is allowed.
        if (maxReadRatio <= 0 || maxReadRatio > 1.0) {
            throw new IllegalArgumentException("maxReadRatio must be in (0, 1]");
        }
        this.maxReadRatio = maxReadRatio;
    }

    public double getMaxWriteRatio() {
        return maxWriteRatio;
    }

    public void setMaxWriteRatio(double maxWriteRatio) {
        if (maxWriteRatio <= 0 || maxWriteRatio > 1.0) {
            throw new IllegalArgumentException("maxWriteRatio must be in (0, 1]");
        }
        this.maxWriteRatio = maxWriteRatio;
    }

    public long getAcquireTimeoutMillis() {
        return acquireTimeoutMillis;
    }

    public void setAcquireTimeoutMillis(long acquireTimeoutMillis) {
        this.acquireTimeoutMillis = acquireTimeoutMillis;
    }

    /**
     * 根据总连接数计算最大读连接数
     */
    public int calculateMaxReadConnections(int maxTotalConnections) {
        // The cast truncates toward zero, and the floor of 1 always leaves at least one read
        // connection: with 8 total, 8 × 0.7 = 5.6 gives 5; with 1 total, 0.7 truncates to 0 and is
        // raised to 1.
        return Math.max(1, (int) (maxTotalConnections * maxReadRatio));
    }

    /**
     * 根据总连接数计算最大写连接数
     */
    public int calculateMaxWriteConnections(int maxTotalConnections) {
        // With the default 0.5, 8 total gives 4 and 3 total gives 1.5, which truncates to 1; 0 or
        // negative totals still yield 1.
        return Math.max(1, (int) (maxTotalConnections * maxWriteRatio));
    }
}
