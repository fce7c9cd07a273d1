package com.dornemex.abi.ai.harness.opencode.sdk.model.auth;

/**
 * Credentials of a provider (type "api" with a key).
 */
public class Auth {

    private String type;
    private String key;

    public Auth(String type, String key) {
        this.type = type;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
