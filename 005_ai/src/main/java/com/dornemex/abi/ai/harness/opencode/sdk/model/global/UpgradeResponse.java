package com.dornemex.abi.ai.harness.opencode.sdk.model.global;

/**
 * Answer of an upgrade request.
 */
public class UpgradeResponse {

    private boolean success;
    private String version;

    public boolean isSuccess() {
        return success;
    }

    public String getVersion() {
        return version;
    }
}
