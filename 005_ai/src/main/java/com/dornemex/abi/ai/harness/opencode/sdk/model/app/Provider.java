/*
 * Describes a provider: id, name, api and npm strings, a list of env entries, and a map from
 * string keys to Model objects. It sits inside AppProvidersResponse's provider list and links down
 * to Model, whose nested types complete the tree. Objects come from Gson or from builder()
 * followed by build(), and they keep the same list and map instances they were given.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

import java.util.List;
import java.util.Map;

/**
 * 提供商信息
 */
public class Provider {
    private final String id;
    private final List<String> env;
    /**
     * Nothing here ties these map keys to each Model's own id. Code that looks up a model by key
     * relies on the data keeping the two consistent.
     */
    private final Map<String, Model> models;
    private final String name;
    private final String api;
    private final String npm;

    private Provider(Builder builder) {
        this.id = builder.id;
        this.env = builder.env;
        this.models = builder.models;
        this.name = builder.name;
        this.api = builder.api;
        this.npm = builder.npm;
    }

    public String getId() {
        return id;
    }

    public List<String> getEnv() {
        return env;
    }

    public Map<String, Model> getModels() {
        return models;
    }

    public String getName() {
        return name;
    }

    public String getApi() {
        return api;
    }

    public String getNpm() {
        return npm;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private List<String> env;
        private Map<String, Model> models;
        private String name;
        private String api;
        private String npm;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder env(List<String> env) {
            this.env = env;
            return this;
        }

        public Builder models(Map<String, Model> models) {
            this.models = models;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder api(String api) {
            this.api = api;
            return this;
        }

        public Builder npm(String npm) {
            this.npm = npm;
            return this;
        }

        public Provider build() {
            return new Provider(this);
        }
    }
}
