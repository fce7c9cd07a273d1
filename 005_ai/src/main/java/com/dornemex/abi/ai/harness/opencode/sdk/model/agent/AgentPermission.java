/*
 * Holds three permission settings for an agent in read-only fields filled from a Builder, with no
 * validation. Anything not set stays null.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.agent;

import java.util.Map;

/**
 * Permission configuration for an agent.
 */
public class AgentPermission {

    /**
     * Stored by reference, so changes to the map passed to the builder stay visible through
     * getBash.
     */
    private final Map<String, String> bash;

    private final String edit;

    private final String webfetch;

    private AgentPermission(Builder builder) {
        this.bash = builder.bash;
        this.edit = builder.edit;
        this.webfetch = builder.webfetch;
    }

    public Map<String, String> getBash() {
        return bash;
    }

    public String getEdit() {
        return edit;
    }

    public String getWebfetch() {
        return webfetch;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<String, String> bash;
        private String edit;
        private String webfetch;

        public Builder bash(Map<String, String> bash) {
            this.bash = bash;
            return this;
        }

        public Builder edit(String edit) {
            this.edit = edit;
            return this;
        }

        public Builder webfetch(String webfetch) {
            this.webfetch = webfetch;
            return this;
        }

        /**
         * Each call makes a separate object from the builder's current values, so one builder can
         * produce several of them.
         */
        public AgentPermission build() {
            return new AgentPermission(this);
        }
    }
}
