/*
 * Holds one assistant reply record as read-only fields that can only be filled through the nested
 * Builder. A caller sets values on AssistantMessage.Builder and calls build(), and the private
 * constructor copies each builder field once. The path, time and token groups follow the same
 * pattern and are built first, then passed in whole. The token group in turn takes a built cache
 * group. Nothing is validated, so any value not set keeps its Java default: null for references,
 * 0.0 for doubles, false for summary. List and map references are stored as given rather than
 * copied.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.message;

import java.util.List;
import java.util.Map;

/**
 * Assistant 消息
 */
public class AssistantMessage {

    private final String id;
    /**
     * Defaults to 0.0 when the builder's cost() is never called, so a message that really cost
     * nothing cannot be told apart from one whose cost was never supplied.
     */
    private final double cost;
    private final String mode;
    private final String modelID;
    private final String parentID;
    private final AssistantMessagePath path;
    private final String providerID;
    private final String role;
    private final String sessionID;
    /**
     * Holds the same List object that was passed to the builder, so later changes the caller makes
     * to that list show through getSystem(); it is null, not empty, when never set.
     */
    private final List<String> system;
    private final AssistantMessageTime time;
    private final AssistantMessageTokens tokens;
    /**
     * Null unless the builder's error() was called; callers reading entries must check for null
     * first, and values come back as Object and need a type check before casting.
     */
    private final Map<String, Object> error;
    /**
     * False unless summary(true) was set on the builder.
     */
    private final boolean summary;

    /**
     * Reachable only through Builder.build(), so every instance comes from a builder. Primitives
     * and references are captured at this moment, so later setter calls on the same builder do not
     * change this instance. A list or map's contents are still shared with whoever holds it.
     */
    private AssistantMessage(Builder builder) {
        this.id = builder.id;
        this.cost = builder.cost;
        this.mode = builder.mode;
        this.modelID = builder.modelID;
        this.parentID = builder.parentID;
        this.path = builder.path;
        this.providerID = builder.providerID;
        this.role = builder.role;
        this.sessionID = builder.sessionID;
        this.system = builder.system;
        this.time = builder.time;
        this.tokens = builder.tokens;
        this.error = builder.error;
        this.summary = builder.summary;
    }

    public String getId() {
        return id;
    }

    public double getCost() {
        return cost;
    }

    public String getMode() {
        return mode;
    }

    public String getModelID() {
        return modelID;
    }

    public String getParentID() {
        return parentID;
    }

    public AssistantMessagePath getPath() {
        return path;
    }

    public String getProviderID() {
        return providerID;
    }

    public String getRole() {
        return role;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller who adds to it changes what
     * every later call here returns.
     */
    public List<String> getSystem() {
        return system;
    }

    public AssistantMessageTime getTime() {
        return time;
    }

    public AssistantMessageTokens getTokens() {
        return tokens;
    }

    public Map<String, Object> getError() {
        return error;
    }

    public boolean isSummary() {
        return summary;
    }

    /**
     * Each call returns a new builder with every field at its default, so two builders never share
     * state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Path
     */
    public static class AssistantMessagePath {
        /**
         * Both strings stay null unless set; this group is reached only through getPath(), which
         * is itself null when path() was never called on the message builder.
         */
        private final String cwd;
        private final String root;

        private AssistantMessagePath(Builder builder) {
            this.cwd = builder.cwd;
            this.root = builder.root;
        }

        public String getCwd() {
            return cwd;
        }

        public String getRoot() {
            return root;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * build() may be called more than once, and each call makes a new instance from the
         * builder's values at that moment.
         */
        public static class Builder {
            private String cwd;
            private String root;

            public Builder cwd(String cwd) {
                this.cwd = cwd;
                return this;
            }

            public Builder root(String root) {
                this.root = root;
                return this;
            }

            public AssistantMessagePath build() {
                return new AssistantMessagePath(this);
            }
        }
    }

    /**
     * Time
     */
    public static class AssistantMessageTime {
        /**
         * Both values are doubles defaulting to 0.0, and build() accepts any pair. An unset
         * completed therefore reads as 0.0, and completed may be less than created.
         */
        private final double created;
        private final double completed;

        private AssistantMessageTime(Builder builder) {
            this.created = builder.created;
            this.completed = builder.completed;
        }

        public double getCreated() {
            return created;
        }

        public double getCompleted() {
            return completed;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double created;
            private double completed;

            public Builder created(double created) {
                this.created = created;
                return this;
            }

            public Builder completed(double completed) {
                this.completed = completed;
                return this;
            }

            public AssistantMessageTime build() {
                return new AssistantMessageTime(this);
            }
        }
    }

    /**
     * Tokens
     */
    public static class AssistantMessageTokens {
        /**
         * Null unless cache() was set, so a chain such as getTokens().getCache().getRead() throws
         * NullPointerException when either the token group or its cache group was never supplied.
         */
        private final AssistantMessageTokensCache cache;
        /**
         * Counts are kept as doubles, so a value set as 1200 reads back as 1200.0; comparisons
         * with integer counts must allow for this.
         */
        private final double input;
        private final double output;
        private final double reasoning;

        private AssistantMessageTokens(Builder builder) {
            this.cache = builder.cache;
            this.input = builder.input;
            this.output = builder.output;
            this.reasoning = builder.reasoning;
        }

        public AssistantMessageTokensCache getCache() {
            return cache;
        }

        public double getInput() {
            return input;
        }

        public double getOutput() {
            return output;
        }

        public double getReasoning() {
            return reasoning;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Setters overwrite earlier values and return the same builder, so calls chain; calling
         * input(10) then input(20) leaves 20.
         */
        public static class Builder {
            private AssistantMessageTokensCache cache;
            private double input;
            private double output;
            private double reasoning;

            public Builder cache(AssistantMessageTokensCache cache) {
                this.cache = cache;
                return this;
            }

            public Builder input(double input) {
                this.input = input;
                return this;
            }

            public Builder output(double output) {
                this.output = output;
                return this;
            }

            public Builder reasoning(double reasoning) {
                this.reasoning = reasoning;
                return this;
            }

            public AssistantMessageTokens build() {
                return new AssistantMessageTokens(this);
            }
        }
    }

    /**
     * TokensCache
     */
    public static class AssistantMessageTokensCache {
        /**
         * Both values default to 0.0 when their setters are not called.
         */
        private final double read;
        private final double write;

        private AssistantMessageTokensCache(Builder builder) {
            this.read = builder.read;
            this.write = builder.write;
        }

        public double getRead() {
            return read;
        }

        public double getWrite() {
            return write;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double read;
            private double write;

            public Builder read(double read) {
                this.read = read;
                return this;
            }

            public Builder write(double write) {
                this.write = write;
                return this;
            }

            public AssistantMessageTokensCache build() {
                return new AssistantMessageTokensCache(this);
            }
        }
    }

    /**
     * A mutable holder whose fields match the message one for one; nothing is required before
     * build(), so build() on a fresh builder gives a message whose getters all return null, 0.0 or
     * false.
     */
    public static class Builder {
        private String id;
        private double cost;
        private String mode;
        private String modelID;
        private String parentID;
        private AssistantMessagePath path;
        private String providerID;
        private String role;
        private String sessionID;
        private List<String> system;
        private AssistantMessageTime time;
        private AssistantMessageTokens tokens;
        private Map<String, Object> error;
        private boolean summary;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder cost(double cost) {
            this.cost = cost;
            return this;
        }

        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder modelID(String modelID) {
            this.modelID = modelID;
            return this;
        }

        public Builder parentID(String parentID) {
            this.parentID = parentID;
            return this;
        }

        public Builder path(AssistantMessagePath path) {
            this.path = path;
            return this;
        }

        public Builder providerID(String providerID) {
            this.providerID = providerID;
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

        /**
         * Keeps the caller's list reference; no copy is made here or in the constructor.
         */
        public Builder system(List<String> system) {
            this.system = system;
            return this;
        }

        public Builder time(AssistantMessageTime time) {
            this.time = time;
            return this;
        }

        public Builder tokens(AssistantMessageTokens tokens) {
            this.tokens = tokens;
            return this;
        }

        public Builder error(Map<String, Object> error) {
            this.error = error;
            return this;
        }

        public Builder summary(boolean summary) {
            this.summary = summary;
            return this;
        }

        /**
         * Creates a new message each time it is called; reusing the builder after changing one
         * field yields a second message that shares every other field reference with the first.
         */
        public AssistantMessage build() {
            return new AssistantMessage(this);
        }
    }
}
