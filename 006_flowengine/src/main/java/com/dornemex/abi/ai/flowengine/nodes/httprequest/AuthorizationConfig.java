/*
 * Holds the API-key settings that Jackson reads from node config. The key comes from the JSON
 * field "api_key", and the header name stays "Authorization" unless the config names another one.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * API-key authorization: type "basic", "bearer" or "custom", the key, and the header it goes in.
 */
public class AuthorizationConfig {
    private String type;
    @JsonProperty("api_key")
    private String apiKey;
    /**
     * This default only holds while the config leaves header out. An explicit JSON null reaches
     * the setter and replaces it with null.
     */
    private String header = "Authorization";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
