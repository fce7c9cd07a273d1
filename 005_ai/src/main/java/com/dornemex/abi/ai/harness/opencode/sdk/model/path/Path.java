/*
 * Groups four directory-related strings into one read-only object made only through its Builder.
 * Each string stays null unless its setter was called, and nothing checks the values. A Path is
 * therefore usable as soon as it is built, but callers must expect null in any field.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.path;

/**
 * 路径信息
 */
public class Path {

    private final String config;
    private final String directory;
    private final String state;
    private final String worktree;

    /**
     * Private, so Builder.build() is the only way to create a Path; values are copied from the
     * builder once.
     */
    private Path(Builder builder) {
        this.config = builder.config;
        this.directory = builder.directory;
        this.state = builder.state;
        this.worktree = builder.worktree;
    }

    public String getConfig() {
        return config;
    }

    public String getDirectory() {
        return directory;
    }

    public String getState() {
        return state;
    }

    public String getWorktree() {
        return worktree;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters overwrite earlier values and return this builder, so calls chain in any order.
     */
    public static class Builder {
        private String config;
        private String directory;
        private String state;
        private String worktree;

        public Builder config(String config) {
            this.config = config;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder worktree(String worktree) {
            this.worktree = worktree;
            return this;
        }

        /**
         * Returns a new Path on every call, reflecting the builder's values at that moment.
         */
        public Path build() {
            return new Path(this);
        }
    }
}
