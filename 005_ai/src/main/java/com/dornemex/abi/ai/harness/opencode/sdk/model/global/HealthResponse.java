package com.dornemex.abi.ai.harness.opencode.sdk.model.global;

/**
 * Answer of the server's health check.
 */
public class HealthResponse {

    private boolean healthy;
    private String version;

    public boolean isHealthy() {
        return healthy;
    }

    public String getVersion() {
        return version;
    }
}
