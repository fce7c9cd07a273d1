/*
 * Carries three optional strings (a message id, a part id and a directory) as one request value. A
 * caller chains the builder setters in any order and calls build, which copies the builder's
 * current fields into final fields. Nothing is checked, so any field left unset is null.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

public class SessionRevertParams {

    private final String messageID;

    private final String directory;

    private final String partID;

    private SessionRevertParams(Builder builder) {
        this.messageID = builder.messageID;
        this.directory = builder.directory;
        this.partID = builder.partID;
    }

    public String getMessageID() {
        return this.messageID;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getPartID() {
        return this.partID;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String messageID;
        private String directory;
        private String partID;

        public Builder messageID(String messageID) {
            this.messageID = messageID;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder partID(String partID) {
            this.partID = partID;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's state at that moment, so one builder
         * can yield several values.
         */
        public SessionRevertParams build() {
            return new SessionRevertParams(this);
        }
    }
}
