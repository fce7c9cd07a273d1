/*
 * Holds one user message record as read-only fields built through nested builders. The time group
 * and summary group are built on their own and passed whole to UserMessage.Builder. The summary
 * group in turn takes a list of built diff entries. No setter or build() checks its input, so
 * unset references are null and unset doubles are 0.0. The diff list is stored by reference, not
 * copied.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.message;

import java.util.List;

/**
 * 用户消息
 */
public class UserMessage {

    private final String id;
    private final String role;
    private final String sessionID;
    /**
     * Null when time() was never called on the builder, so getTime().getCreated() would then throw
     * NullPointerException.
     */
    private final UserMessageTime time;
    /**
     * Null when no summary was supplied; callers must check it before reading diffs, body or
     * title.
     */
    private final UserMessageSummary summary;

    /**
     * Private, so instances come only from Builder.build(), which copies the builder's current
     * values once.
     */
    private UserMessage(Builder builder) {
        this.id = builder.id;
        this.role = builder.role;
        this.sessionID = builder.sessionID;
        this.time = builder.time;
        this.summary = builder.summary;
    }

    public String getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public String getSessionID() {
        return sessionID;
    }

    public UserMessageTime getTime() {
        return time;
    }

    public UserMessageSummary getSummary() {
        return summary;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Time
     */
    public static class UserMessageTime {
        /**
         * The only timestamp here; it reads 0.0 when the builder's created() was never called.
         */
        private final double created;

        private UserMessageTime(Builder builder) {
            this.created = builder.created;
        }

        public double getCreated() {
            return created;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double created;

            public Builder created(double created) {
                this.created = created;
                return this;
            }

            public UserMessageTime build() {
                return new UserMessageTime(this);
            }
        }
    }

    /**
     * Summary
     */
    public static class UserMessageSummary {
        /**
         * Kept as the same list object passed to the builder; it may be null, empty, or changed
         * later by whoever still holds it.
         */
        private final List<UserMessageSummaryDiff> diffs;
        private final String body;
        private final String title;

        private UserMessageSummary(Builder builder) {
            this.diffs = builder.diffs;
            this.body = builder.body;
            this.title = builder.title;
        }

        public List<UserMessageSummaryDiff> getDiffs() {
            return diffs;
        }

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Each setter replaces the earlier value and returns this builder for chaining.
         */
        public static class Builder {
            private List<UserMessageSummaryDiff> diffs;
            private String body;
            private String title;

            public Builder diffs(List<UserMessageSummaryDiff> diffs) {
                this.diffs = diffs;
                return this;
            }

            public Builder body(String body) {
                this.body = body;
                return this;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public UserMessageSummary build() {
                return new UserMessageSummary(this);
            }
        }
    }

    /**
     * SummaryDiff
     */
    public static class UserMessageSummaryDiff {
        /**
         * Line counts are held as doubles, so 5 additions read back as 5.0; before and after are
         * plain strings that stay null when unset.
         */
        private final double additions;
        private final String after;
        private final String before;
        private final double deletions;
        private final String file;

        private UserMessageSummaryDiff(Builder builder) {
            this.additions = builder.additions;
            this.after = builder.after;
            this.before = builder.before;
            this.deletions = builder.deletions;
            this.file = builder.file;
        }

        public double getAdditions() {
            return additions;
        }

        public String getAfter() {
            return after;
        }

        public String getBefore() {
            return before;
        }

        public double getDeletions() {
            return deletions;
        }

        public String getFile() {
            return file;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Setters replace earlier values and return the same builder; build() can be called more
         * than once, giving separate instances.
         */
        public static class Builder {
            private double additions;
            private String after;
            private String before;
            private double deletions;
            private String file;

            public Builder additions(double additions) {
                this.additions = additions;
                return this;
            }

            public Builder after(String after) {
                this.after = after;
                return this;
            }

            public Builder before(String before) {
                this.before = before;
                return this;
            }

            public Builder deletions(double deletions) {
                this.deletions = deletions;
                return this;
            }

            public Builder file(String file) {
                this.file = file;
                return this;
            }

            public UserMessageSummaryDiff build() {
                return new UserMessageSummaryDiff(this);
            }
        }
    }

    /**
     * No field is required before build(); a fresh builder yields a message whose getters all
     * return null.
     */
    public static class Builder {
        private String id;
        private String role;
        private String sessionID;
        private UserMessageTime time;
        private UserMessageSummary summary;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder role(String role) {
            this.role = role;
            return this;
        }

        public Builder sessionID(String sessionID) {
            this.sessionID = sessionID;
            return this;
        }

        public Builder time(UserMessageTime time) {
            this.time = time;
            return this;
        }

        public Builder summary(UserMessageSummary summary) {
            this.summary = summary;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several messages that share
         * its time and summary objects.
         */
        public UserMessage build() {
            return new UserMessage(this);
        }
    }
}
