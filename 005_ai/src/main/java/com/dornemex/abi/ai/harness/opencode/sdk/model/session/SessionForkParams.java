/*
 * Holds the two strings for a fork request, a messageID and a directory, which are set through
 * SessionForkParams.builder() and fixed once built.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * 分叉会话请求
 */
public class SessionForkParams {

    private final String messageID;
    private final String directory;

    private SessionForkParams(Builder builder) {
        this.messageID = builder.messageID;
        this.directory = builder.directory;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return this for chaining. build() copies the two current values into a new instance
     * without checking that either one is set.
     */
    public static class Builder {
        private String messageID;
        private String directory;

        public Builder messageID(String messageID) {
            this.messageID = messageID;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public SessionForkParams build() {
            return new SessionForkParams(this);
        }
    }
}
