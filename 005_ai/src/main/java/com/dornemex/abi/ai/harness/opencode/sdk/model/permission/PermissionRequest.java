/*
 * Holds one permission request as read-only fields built through PermissionRequest.Builder. Two
 * string lists, a metadata map and an optional nested Tool object are passed in and stored by
 * reference, not copied. Tool has its own builder and must be built before being handed to the
 * request builder. Nothing is validated, so unset fields are null.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.permission;

import java.util.List;
import java.util.Map;

public class PermissionRequest {

    private final String id;
    private final String sessionID;
    private final String permission;
    /**
     * Kept as the caller's list object; null, not empty, when never set.
     */
    private final List<String> patterns;
    private final Map<String, Object> metadata;
    /**
     * A separate list from patterns, also stored by reference; the two are never compared or
     * merged here.
     */
    private final List<String> always;
    /**
     * Null unless tool() was set, so getTool().getCallID() throws NullPointerException for a
     * request built without one.
     */
    private final Tool tool;

    /**
     * Private, so Builder.build() is the only way in; values are copied from the builder once.
     */
    private PermissionRequest(Builder builder) {
        this.id = builder.id;
        this.sessionID = builder.sessionID;
        this.permission = builder.permission;
        this.patterns = builder.patterns;
        this.metadata = builder.metadata;
        this.always = builder.always;
        this.tool = builder.tool;
    }

    public String getId() {
        return id;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getPermission() {
        return permission;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public List<String> getAlways() {
        return always;
    }

    public Tool getTool() {
        return tool;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters replace earlier values and return this builder; build() can be called repeatedly,
     * and the resulting requests share any list or map passed in.
     */
    public static class Builder {
        private String id;
        private String sessionID;
        private String permission;
        private List<String> patterns;
        private Map<String, Object> metadata;
        private List<String> always;
        private Tool tool;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder sessionID(String sessionID) {
            this.sessionID = sessionID;
            return this;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder patterns(List<String> patterns) {
            this.patterns = patterns;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder always(List<String> always) {
            this.always = always;
            return this;
        }

        public Builder tool(Tool tool) {
            this.tool = tool;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }

    /**
     * Pairs two identifiers, each null unless set on its builder; build a Tool first and pass it
     * to PermissionRequest.Builder.tool().
     */
    public static class Tool {
        private final String messageID;
        private final String callID;

        private Tool(Builder builder) {
            this.messageID = builder.messageID;
            this.callID = builder.callID;
        }

        public String getMessageID() {
            return messageID;
        }

        public String getCallID() {
            return callID;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String messageID;
            private String callID;

            public Builder messageID(String messageID) {
                this.messageID = messageID;
                return this;
            }

            public Builder callID(String callID) {
                this.callID = callID;
                return this;
            }

            /**
             * Returns a new Tool on every call, taking the builder's current values.
             */
            public Tool build() {
                return new Tool(this);
            }
        }
    }
}
