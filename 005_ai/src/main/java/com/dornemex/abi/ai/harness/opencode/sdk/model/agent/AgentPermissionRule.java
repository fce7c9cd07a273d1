/*
 * Represents one permission rule as three strings: a permission, an action and a pattern. They are
 * set through a Builder and read through getters. Any value not set stays null, and none of them
 * is checked. Agent holds a list of these rules.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.agent;

/**
 * Permission rule for an agent.
 */
public class AgentPermissionRule {

    private final String permission;

    private final String action;

    private final String pattern;

    private AgentPermissionRule(Builder builder) {
        this.permission = builder.permission;
        this.action = builder.action;
        this.pattern = builder.pattern;
    }

    public String getPermission() {
        return permission;
    }

    public String getAction() {
        return action;
    }

    public String getPattern() {
        return pattern;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String permission;
        private String action;
        private String pattern;

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder pattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        /**
         * Each call returns a new rule from the builder's current values, so one builder can
         * produce several rules that differ only in the fields changed between calls.
         */
        public AgentPermissionRule build() {
            return new AgentPermissionRule(this);
        }
    }
}
