/*
 * Models a session as an immutable record of ids, a directory, a title and a version, plus four
 * nested parts: timing, revert, share and summary data. Every class here is filled through its own
 * static builder(). Nested parts are built first and handed to the outer builder, so a full object
 * is assembled bottom-up: SessionSummaryDiff objects go into a list, that list into
 * SessionSummary, and that summary into Session. No builder validates input, so unset references
 * stay null and unset doubles stay 0.0.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

import java.util.List;

/**
 * 会话模型
 */
public class Session {

    private final String id;
    private final String directory;
    private final String projectID;
    /**
     * This is null unless a SessionTime was built and passed to time(...).
     */
    private final SessionTime time;
    private final String title;
    private final String version;
    private final String parentID;
    /**
     * Each nested part from here down is an optional reference that is null when its setter was
     * not called. Callers must null-check before reading through getRevert(), getShare() or
     * getSummary().
     */
    private final SessionRevert revert;
    private final SessionShare share;
    private final SessionSummary summary;

    /**
     * This constructor is protected rather than private, so a subclass can pass a Session.Builder
     * to super(builder). Session.Builder.build() itself always returns a plain Session.
     */
    protected Session(Builder builder) {
        this.id = builder.id;
        this.directory = builder.directory;
        this.projectID = builder.projectID;
        this.time = builder.time;
        this.title = builder.title;
        this.version = builder.version;
        this.parentID = builder.parentID;
        this.revert = builder.revert;
        this.share = builder.share;
        this.summary = builder.summary;
    }

    public String getId() {
        return id;
    }

    public String getDirectory() {
        return directory;
    }

    public String getProjectID() {
        return projectID;
    }

    public SessionTime getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getParentID() {
        return parentID;
    }

    public SessionRevert getRevert() {
        return revert;
    }

    public SessionShare getShare() {
        return share;
    }

    public SessionSummary getSummary() {
        return summary;
    }

    /**
     * Returns a fresh, empty Builder on each call, so separate construction chains never share
     * staged values.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds staging values for all ten fields. Setters return this, so calls chain in any order,
     * and a later call to the same setter replaces the earlier value.
     */
    public static class Builder {
        private String id;
        private String directory;
        private String projectID;
        private SessionTime time;
        private String title;
        private String version;
        private String parentID;
        private SessionRevert revert;
        private SessionShare share;
        private SessionSummary summary;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder projectID(String projectID) {
            this.projectID = projectID;
            return this;
        }

        public Builder time(SessionTime time) {
            this.time = time;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder parentID(String parentID) {
            this.parentID = parentID;
            return this;
        }

        public Builder revert(SessionRevert revert) {
            this.revert = revert;
            return this;
        }

        public Builder share(SessionShare share) {
            this.share = share;
            return this;
        }

        public Builder summary(SessionSummary summary) {
            this.summary = summary;
            return this;
        }

        /**
         * Each call creates a new Session from the values present at that moment. One builder can
         * therefore yield several instances that share the same nested references.
         */
        public Session build() {
            return new Session(this);
        }
    }

    /**
     * 会话时间信息
     */
    public static class SessionTime {
        /**
         * All three values are primitive doubles, so an unset one reads as 0.0 and cannot be told
         * apart from a real zero.
         */
        private final double created;
        private final double updated;
        private final double compacting;

        /**
         * This constructor is private, so a SessionTime is reachable only through
         * SessionTime.builder().build(), which copies the three builder fields in one step.
         */
        private SessionTime(Builder builder) {
            this.created = builder.created;
            this.updated = builder.updated;
            this.compacting = builder.compacting;
        }

        public double getCreated() {
            return created;
        }

        public double getUpdated() {
            return updated;
        }

        public double getCompacting() {
            return compacting;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double created;
            private double updated;
            private double compacting;

            public Builder created(double created) {
                this.created = created;
                return this;
            }

            public Builder updated(double updated) {
                this.updated = updated;
                return this;
            }

            public Builder compacting(double compacting) {
                this.compacting = compacting;
                return this;
            }

            /**
             * Each call makes a new SessionTime. For example, setting only created(5) gives
             * created 5.0, updated 0.0 and compacting 0.0.
             */
            public SessionTime build() {
                return new SessionTime(this);
            }
        }
    }

    /**
     * 会话回滚信息
     */
    public static class SessionRevert {
        /**
         * These are four independent strings, and no rule here ties them together, so any mix of
         * them may be null.
         */
        private final String messageID;
        private final String diff;
        private final String partID;
        private final String snapshot;

        /**
         * This constructor is private, so SessionRevert.builder().build() is the only way to
         * create one.
         */
        private SessionRevert(Builder builder) {
            this.messageID = builder.messageID;
            this.diff = builder.diff;
            this.partID = builder.partID;
            this.snapshot = builder.snapshot;
        }

        public String getMessageID() {
            return messageID;
        }

        public String getDiff() {
            return diff;
        }

        public String getPartID() {
            return partID;
        }

        public String getSnapshot() {
            return snapshot;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Setters chain and may run in any order, and build() passes all four current values at
         * once.
         */
        public static class Builder {
            private String messageID;
            private String diff;
            private String partID;
            private String snapshot;

            public Builder messageID(String messageID) {
                this.messageID = messageID;
                return this;
            }

            public Builder diff(String diff) {
                this.diff = diff;
                return this;
            }

            public Builder partID(String partID) {
                this.partID = partID;
                return this;
            }

            public Builder snapshot(String snapshot) {
                this.snapshot = snapshot;
                return this;
            }

            public SessionRevert build() {
                return new SessionRevert(this);
            }
        }
    }

    /**
     * 会话分享信息
     */
    public static class SessionShare {
        /**
         * This is the only field of SessionShare, and the type does no parsing or checking of the
         * string.
         */
        private final String url;

        private SessionShare(Builder builder) {
            this.url = builder.url;
        }

        public String getUrl() {
            return url;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * This is a single-field builder. Calling build() without url(...) gives a SessionShare
         * whose getUrl() returns null.
         */
        public static class Builder {
            private String url;

            public Builder url(String url) {
                this.url = url;
                return this;
            }

            public SessionShare build() {
                return new SessionShare(this);
            }
        }
    }

    /**
     * 会话摘要信息
     */
    public static class SessionSummary {
        /**
         * The list is kept by the reference handed to the builder. Both null and an empty list
         * pass through, so readers have to handle both cases.
         */
        private final List<SessionSummaryDiff> diffs;

        private SessionSummary(Builder builder) {
            this.diffs = builder.diffs;
        }

        public List<SessionSummaryDiff> getDiffs() {
            return diffs;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private List<SessionSummaryDiff> diffs;

            public Builder diffs(List<SessionSummaryDiff> diffs) {
                this.diffs = diffs;
                return this;
            }

            public SessionSummary build() {
                return new SessionSummary(this);
            }
        }
    }

    /**
     * 会话摘要差异信息
     */
    public static class SessionSummaryDiff {
        /**
         * additions and deletions are doubles that default to 0.0. A diff built with only
         * file(...) set reports 0.0 for both, with null before and after.
         */
        private final double additions;
        private final String after;
        private final String before;
        private final double deletions;
        private final String file;

        private SessionSummaryDiff(Builder builder) {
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
         * The setters match the five fields one-to-one and may be called in any order before
         * build().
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

            public SessionSummaryDiff build() {
                return new SessionSummaryDiff(this);
            }
        }
    }
}
