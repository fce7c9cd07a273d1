/*
 * Holds the authorization type and its optional config, and checks that the two agree before the
 * HTTP request executor uses them.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

public class Authorization {
    private String type; // "no-auth" or "api-key"
    private AuthorizationConfig config;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AuthorizationConfig getConfig() {
        return config;
    }

    public void setConfig(AuthorizationConfig config) {
        this.config = config;
    }

    /**
     * "no-auth" must come with no config and "api-key" must come with one. Any other type string
     * passes without any check.
     */
    public void validate() throws IllegalArgumentException {
        if (type.equals("no-auth")) {
            if (config != null) {
                throw new IllegalArgumentException("Config should be null for NO_AUTH type");
            }
        } else if (type.equals("api-key")) {
            if (config == null) {
                throw new IllegalArgumentException("Config is required for API_KEY type");
            }
        }
    }
}
