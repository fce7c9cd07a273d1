/*
 * Carries the optional parentID, title and directory for creating a session. They are set through
 * SessionNewParams.builder() and cannot change afterwards.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * 创建会话请求
 */
public class SessionNewParams {

    /**
     * This is null when parentID(...) was never called, and this class does not check what the
     * value refers to.
     */
    private final String parentID;
    private final String title;
    private final String directory;

    private SessionNewParams(Builder builder) {
        this.parentID = builder.parentID;
        this.title = builder.title;
        this.directory = builder.directory;
    }

    public String getParentID() {
        return parentID;
    }

    public String getTitle() {
        return title;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Any subset of setters may be used. build() applies no defaults, so an empty builder produces
     * an object whose three fields are all null.
     */
    public static class Builder {
        private String parentID;
        private String title;
        private String directory;

        public Builder parentID(String parentID) {
            this.parentID = parentID;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public SessionNewParams build() {
            return new SessionNewParams(this);
        }
    }
}
