/*
 * Holds one permission record as read-only fields, created only through Permission.Builder. Its
 * creation time is a separate PermissionTime object that is built first and passed in whole. No
 * setter checks its input, so unset references stay null and the metadata map is stored as given.
 * The pattern field accepts any object type.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.permission;

import java.util.Map;

public class Permission {

    private final String id;
    private final String messageID;
    /**
     * Same map object the builder received, null when never set; values are Object and need type
     * checks before use.
     */
    private final Map<String, Object> metadata;
    private final String sessionID;
    /**
     * Null unless time() was set, so getTime().getCreated() throws NullPointerException for a
     * record built without one.
     */
    private final PermissionTime time;
    private final String title;
    private final String type;
    private final String callID;
    /**
     * Typed as Object, so it may hold a string, a list or anything else the builder was given;
     * callers must test with instanceof before casting.
     */
    private final Object pattern;

    /**
     * Reachable only through Builder.build(); each field is copied from the builder once, so later
     * builder changes do not alter this instance.
     */
    private Permission(Builder builder) {
        this.id = builder.id;
        this.messageID = builder.messageID;
        this.metadata = builder.metadata;
        this.sessionID = builder.sessionID;
        this.time = builder.time;
        this.title = builder.title;
        this.type = builder.type;
        this.callID = builder.callID;
        this.pattern = builder.pattern;
    }

    public String getId() {
        return id;
    }

    public String getMessageID() {
        return messageID;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String getSessionID() {
        return sessionID;
    }

    public PermissionTime getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getCallID() {
        return callID;
    }

    public Object getPattern() {
        return pattern;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * No field is required before build(); a fresh builder gives a Permission whose getters all
     * return null.
     */
    public static class Builder {
        private String id;
        private String messageID;
        private Map<String, Object> metadata;
        private String sessionID;
        private PermissionTime time;
        private String title;
        private String type;
        private String callID;
        private Object pattern;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder messageID(String messageID) {
            this.messageID = messageID;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder sessionID(String sessionID) {
            this.sessionID = sessionID;
            return this;
        }

        public Builder time(PermissionTime time) {
            this.time = time;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder callID(String callID) {
            this.callID = callID;
            return this;
        }

        public Builder pattern(Object pattern) {
            this.pattern = pattern;
            return this;
        }

        public Permission build() {
            return new Permission(this);
        }
    }

    /**
     * Holds a single creation value that reads 0.0 when created() was never called on its builder.
     */
    public static class PermissionTime {
        private final double created;

        private PermissionTime(Builder builder) {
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

            public PermissionTime build() {
                return new PermissionTime(this);
            }
        }
    }
}
