/*
 * Holds a providers listing: a list of Provider entries plus a string-to-string map read from the
 * JSON key "default". Objects come from Gson or from builder(), whose build() passes the builder's
 * current fields to the private constructor, and fields cannot be reassigned afterwards.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AppProvidersResponse {
    /**
     * "default" is a Java keyword, so the field takes another name and this annotation keeps the
     * JSON key.
     */
    @SerializedName("default")
    private final Map<String, String> defaultModels;
    private final List<Provider> providers;

    private AppProvidersResponse(Builder builder) {
        this.defaultModels = builder.defaultModels;
        this.providers = builder.providers;
    }

    public Map<String, String> getDefaultModels() {
        return defaultModels;
    }

    public List<Provider> getProviders() {
        return providers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<String, String> defaultModels;
        private List<Provider> providers;

        public Builder defaultModels(Map<String, String> defaultModels) {
            this.defaultModels = defaultModels;
            return this;
        }

        public Builder providers(List<Provider> providers) {
            this.providers = providers;
            return this;
        }

        public AppProvidersResponse build() {
            return new AppProvidersResponse(this);
        }
    }
}
