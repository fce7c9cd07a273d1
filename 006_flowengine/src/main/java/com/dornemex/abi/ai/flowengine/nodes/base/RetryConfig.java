/*
 * Holds a node's retry settings: the maximum retry count, the interval in milliseconds and an
 * enabled flag. Jackson binds these from the snake_case JSON keys, and each setting defaults to
 * zero or false when its key is missing.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 重试配置类.
 * 用于节点执行失败时的重试机制.
 */
public class RetryConfig {

    /**
     * 最大重试次数，默认0.
     */
    @JsonProperty("max_retries")
    private int maxRetries = 0;

    /**
     * 重试间隔（毫秒），默认0.
     */
    @JsonProperty("retry_interval")
    private int retryInterval = 0;

    /**
     * 是否启用重试，默认false.
     */
    @JsonProperty("retry_enabled")
    private boolean retryEnabled = false;

    /**
     * 默认构造函数.
     */
    public RetryConfig() {
    }

    /**
     * 带参数构造函数.
     *
     * @param maxRetries    最大重试次数
     * @param retryInterval 重试间隔（毫秒）
     * @param retryEnabled  是否启用重试
     */
    public RetryConfig(int maxRetries, int retryInterval, boolean retryEnabled) {
        // Stored without range checks, so negative counts or intervals are kept as given.
        this.maxRetries = maxRetries;
        this.retryInterval = retryInterval;
        this.retryEnabled = retryEnabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * 计算重试间隔（秒）.
     *
     * @return 重试间隔（秒）
     */
    public int getRetryIntervalSeconds() {
        // Integer division truncates toward zero, so 1500 ms gives 1 second and 999 ms gives 0.
        return this.retryInterval / 1000;
    }
}
