/*
 * Wraps a single npm string for a model's provider, built with builder().npm(...).build() or
 * filled by Gson.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

/**
 * 模型提供商信息
 */
public class ModelProvider {
    private final String npm;

    /**
     * npm stays null if the builder never set it.
     */
    private ModelProvider(Builder builder) {
        this.npm = builder.npm;
    }

    public String getNpm() {
        return npm;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String npm;

        public Builder npm(String npm) {
            this.npm = npm;
            return this;
        }

        public ModelProvider build() {
            return new ModelProvider(this);
        }
    }
}
