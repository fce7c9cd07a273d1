/*
 * Holds a response string and a directory for a permission reply, made immutable through
 * SessionPermissionRespondParams.builder().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * 回复权限请求参数
 */
public class SessionPermissionRespondParams {

    /**
     * This is a free-form string that nothing here limits to a fixed set of values, so whatever
     * the builder received is passed on unchanged.
     */
    private final String response;
    private final String directory;

    private SessionPermissionRespondParams(Builder builder) {
        this.response = builder.response;
        this.directory = builder.directory;
    }

    public String getResponse() {
        return response;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters chain and replace earlier values, and build() may be called with neither field set.
     */
    public static class Builder {
        private String response;
        private String directory;

        public Builder response(String response) {
            this.response = response;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public SessionPermissionRespondParams build() {
            return new SessionPermissionRespondParams(this);
        }
    }
}
