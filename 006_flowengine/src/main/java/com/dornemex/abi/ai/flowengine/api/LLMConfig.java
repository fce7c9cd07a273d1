/*
 * Holds the connection settings for one language-model endpoint: an identifier, key, base URL,
 * model, API version, a token cap and two timeouts. Each constructor fills a different subset of
 * fields, and any field it skips keeps its declared default. Every field also has a setter, so any
 * value can change after construction.
 */
package com.dornemex.abi.ai.flowengine.api;

public class LLMConfig {

    private String number; // LLM 编号
    private String apiKey; // API Key
    private String baseUrl; // Base URL
    private String model; // Model
    private String apiVersion; // API版本
    /**
     * No constructor sets maxToken, so it stays 4096 unless setMaxToken is called. Because it is
     * an Integer, it can also be set to null.
     */
    private Integer maxToken = 4096;
    /**
     * These timeout defaults apply to every constructor that has no timeout parameters. The
     * (number, model, readTimeout) constructor keeps this connect timeout and replaces only the
     * read timeout.
     */
    private long connTimeout = 5000L; // 连接超时
    private long readTimeout = 60000L; // 读取超时

    /**
     * Leaves baseUrl, apiKey and apiVersion null. Only the third parameter's type (long here,
     * String in the next constructor) tells these two three-argument constructors apart.
     */
    public LLMConfig(String number, String model, long readTimeout) {
        this.number = number;
        this.model = model;
        this.readTimeout = readTimeout;
    }

    /**
     * Parameter order is baseUrl, apiKey, model, which differs from the field order. Swapping the
     * first two strings still compiles.
     */
    public LLMConfig(String baseUrl, String apiKey, String model) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.model = model;
    }

    public LLMConfig(String baseUrl, String apiKey, String model, String apiVersion) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.model = model;
        this.apiVersion = apiVersion;
    }

    public LLMConfig(String baseUrl, String apiKey, String model, String apiVersion, long connTimeout, long readTimeout) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.model = model;
        this.apiVersion = apiVersion;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Sets every field except maxToken.
     */
    public LLMConfig(String number, String baseUrl, String apiKey, String model, String apiVersion, long connTimeout, long readTimeout) {
        this.number = number;
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.model = model;
        this.apiVersion = apiVersion;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Integer getMaxToken() {
        return maxToken;
    }

    public void setMaxToken(Integer maxToken) {
        this.maxToken = maxToken;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public long getConnTimeout() {
        return connTimeout;
    }

    public void setConnTimeout(long connTimeout) {
        this.connTimeout = connTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }
}
