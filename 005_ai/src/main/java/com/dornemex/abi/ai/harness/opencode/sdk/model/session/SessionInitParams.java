/*
 * Collects messageID, modelID, providerID and directory for an init request into an immutable
 * object filled by SessionInitParams.builder().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * 初始化会话请求
 */
public class SessionInitParams {

    private final String messageID;
    /**
     * modelID and providerID are separate strings, and nothing checks that they are set together.
     * build() stores whatever pair was set, or null for either.
     */
    private final String modelID;
    private final String providerID;
    private final String directory;

    private SessionInitParams(Builder builder) {
        this.messageID = builder.messageID;
        this.modelID = builder.modelID;
        this.providerID = builder.providerID;
        this.directory = builder.directory;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getModelID() {
        return modelID;
    }

    public String getProviderID() {
        return providerID;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter replaces its field and returns this. Calling build() twice yields two distinct
     * objects with equal field values.
     */
    public static class Builder {
        private String messageID;
        private String modelID;
        private String providerID;
        private String directory;

        public Builder messageID(String messageID) {
            this.messageID = messageID;
            return this;
        }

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
         * No defaults are applied here, so a field whose setter was never called reaches the
         * object as null.
         */
        public SessionInitParams build() {
            return new SessionInitParams(this);
        }
    }
}
