/*
 * Carries the three string values of one permission reply as a read-only object made only through
 * its Builder. Each value stays null unless set, and no combination is rejected. The builder can
 * be reused, each build() giving a new instance.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.permission;

public class PermissionReplyParams {

    private final String reply;
    private final String message;
    private final String directory;

    /**
     * Private, so every instance comes from Builder.build(), which copies the current builder
     * values.
     */
    private PermissionReplyParams(Builder builder) {
        this.reply = builder.reply;
        this.message = builder.message;
        this.directory = builder.directory;
    }

    public String getReply() {
        return reply;
    }

    public String getMessage() {
        return message;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters overwrite earlier values and return this builder, so a later reply(...) call
     * replaces an earlier one.
     */
    public static class Builder {
        private String reply;
        private String message;
        private String directory;

        public Builder reply(String reply) {
            this.reply = reply;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public PermissionReplyParams build() {
            return new PermissionReplyParams(this);
        }
    }
}
