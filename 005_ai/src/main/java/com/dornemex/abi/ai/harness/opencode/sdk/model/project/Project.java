/*
 * Holds an immutable project record made of an id, a worktree, a vcs string and a nested
 * ProjectTime pair. Callers get one only through Project.builder(), set any subset of fields, then
 * call build(), which copies the builder's current values into a new instance. Nothing is
 * validated, so any string or the time reference that was never set stays null.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.project;

/**
 * 项目模型
 */
public class Project {

    /**
     * The fields are final and have no setters, so changing a Project means building a new one.
     */
    private final String id;
    private final ProjectTime time;
    private final String worktree;
    private final String vcs;

    /**
     * This constructor is private, so builder()...build() is the only way to create a Project. It
     * reads the builder's fields at this moment, so setter calls made later on the same builder do
     * not reach this instance.
     */
    private Project(Builder builder) {
        this.id = builder.id;
        this.time = builder.time;
        this.worktree = builder.worktree;
        this.vcs = builder.vcs;
    }

    public String getId() {
        return id;
    }

    public ProjectTime getTime() {
        return time;
    }

    public String getWorktree() {
        return worktree;
    }

    public String getVcs() {
        return vcs;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return this for chaining and may be called repeatedly, with the last value winning.
     * One builder can produce several Projects, each a snapshot of its state at build() time.
     */
    public static class Builder {
        private String id;
        private ProjectTime time;
        private String worktree;
        private String vcs;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder time(ProjectTime time) {
            this.time = time;
            return this;
        }

        public Builder worktree(String worktree) {
            this.worktree = worktree;
            return this;
        }

        public Builder vcs(String vcs) {
            this.vcs = vcs;
            return this;
        }

        public Project build() {
            return new Project(this);
        }
    }

    /**
     * 项目时间信息
     */
    public static class ProjectTime {
        /**
         * These are primitive doubles, so a value whose setter is never called reads as 0.0 and
         * cannot be told apart from a real zero.
         */
        private final double created;
        private final double initialized;

        /**
         * This constructor is private, so ProjectTime.builder().build() is the only way in.
         */
        private ProjectTime(Builder builder) {
            this.created = builder.created;
            this.initialized = builder.initialized;
        }

        public double getCreated() {
            return created;
        }

        public double getInitialized() {
            return initialized;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double created;
            private double initialized;

            public Builder created(double created) {
                this.created = created;
                return this;
            }

            public Builder initialized(double initialized) {
                this.initialized = initialized;
                return this;
            }

            public ProjectTime build() {
                return new ProjectTime(this);
            }
        }
    }
}
