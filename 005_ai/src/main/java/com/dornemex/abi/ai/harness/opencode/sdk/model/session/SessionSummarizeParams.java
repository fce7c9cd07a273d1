/*
 * Groups a model id, a provider id and a directory into one parameter value. The nested builder
 * gathers them through chained setters, and build passes the builder to the private constructor,
 * which copies each field once into a final field.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

public class SessionSummarizeParams {

    private final String modelID;

    private final String providerID;

    private final String directory;

    private SessionSummarizeParams(Builder builder) {
        this.modelID = builder.modelID;
        this.providerID = builder.providerID;
        this.directory = builder.directory;
    }

    public String getModelID() {
        return this.modelID;
    }

    public String getProviderID() {
        return this.providerID;
    }

    public String getDirectory() {
        return this.directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String modelID;
        private String providerID;
        private String directory;

        public Builder modelID(String modelID) {
            this.modelID = modelID;
            return this;
        }

        public Builder providerID(String providerID) {
            this.providerID = providerID;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        /**
         * Nothing here checks that both the model and provider ids were set, so either can reach
         * the result as null.
         */
        public SessionSummarizeParams build() {
            return new SessionSummarizeParams(this);
        }
    }
}
