/*
 * Holds one immutable record made of a path string, a status string and two long counters named
 * added and removed. The constructor is private, so instances come only from the nested Builder,
 * and each getter returns the value the builder held when build() ran.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.file;

public class FileInfo {

    private final long added;
    private final String path;
    private final long removed;
    private final String status;

    /**
     * Copies each builder field once, so later setter calls on the same builder do not change an
     * instance that was already built.
     */
    private FileInfo(Builder builder) {
        this.added = builder.added;
        this.path = builder.path;
        this.removed = builder.removed;
        this.status = builder.status;
    }

    public long getAdded() {
        return added;
    }

    public String getPath() {
        return path;
    }

    public long getRemoved() {
        return removed;
    }

    public String getStatus() {
        return status;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters chain and may be called in any order. Fields never set stay at 0 or null, so
     * builder().path("a").build() gives added 0, removed 0 and status null.
     */
    public static class Builder {
        private long added;
        private String path;
        private long removed;
        private String status;

        public Builder added(long added) {
            this.added = added;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder removed(long removed) {
            this.removed = removed;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public FileInfo build() {
            return new FileInfo(this);
        }
    }
}
