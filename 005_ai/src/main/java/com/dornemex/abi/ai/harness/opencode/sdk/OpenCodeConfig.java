package com.dornemex.abi.ai.harness.opencode.sdk;

import com.dornemex.abi.ai.harness.opencode.sdk.http.ApacheHttpClient;
import com.dornemex.abi.ai.harness.opencode.sdk.http.HttpClient;
import com.dornemex.abi.ai.harness.opencode.sdk.serialization.GsonJsonSerializer;
import com.dornemex.abi.ai.harness.opencode.sdk.serialization.JsonSerializer;

/**
 * SDK configuration: server URL, the HTTP client (with Basic auth when a username is given)
 * and the JSON serializer shared by all API modules of one client.
 */
public class OpenCodeConfig {

    private final String baseUrl;
    private final HttpClient httpClient;
    private final JsonSerializer jsonSerializer;

    private OpenCodeConfig(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.httpClient = new ApacheHttpClient(builder.username, builder.password);
        this.jsonSerializer = new GsonJsonSerializer();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public JsonSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String baseUrl = "http://localhost:4096";
        private String username;
        private String password;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public OpenCodeConfig build() {
            return new OpenCodeConfig(this);
        }
    }
}
