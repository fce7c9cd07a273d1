/*
 * Pairs a model identifier with a provider identifier, set through a Builder that may set either,
 * both or neither. Unset fields stay null and nothing is checked.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.agent;

/**
 * Agent model configuration.
 */
public class AgentModel {

    private final String modelID;

    private final String providerID;

    private AgentModel(Builder builder) {
        this.modelID = builder.modelID;
        this.providerID = builder.providerID;
    }

    public String getModelID() {
        return modelID;
    }

    public String getProviderID() {
        return providerID;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String modelID;
        private String providerID;

        public Builder modelID(String modelID) {
            this.modelID = modelID;
            return this;
        }

        public Builder providerID(String providerID) {
            this.providerID = providerID;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values.
         */
        public AgentModel build() {
            return new AgentModel(this);
        }
    }
}
