/*
 * Holds one agent's settings in read-only fields filled from a Builder, with one getter per field
 * and no checks on any value. Fields not set on the builder stay null, false or 0.0, so an unset
 * temperature or topP cannot be told apart from an explicit zero. Map and list arguments are
 * stored by reference, so later changes to them show through the built Agent. Permissions are
 * carried as a list of AgentPermissionRule entries, not as an AgentPermission object.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.agent;

import java.util.List;
import java.util.Map;

/**
 * Agent information.
 */
public class Agent {

    private final boolean builtIn;

    private final String mode;

    private final String name;

    private final Map<String, Object> options;

    private final List<AgentPermissionRule> permission;

    private final Map<String, Boolean> tools;

    private final String description;

    private final AgentModel model;

    private final String prompt;

    private final double temperature;

    private final double topP;

    /**
     * Copies the builder's current values once, so later builder calls do not change this Agent.
     */
    private Agent(Builder builder) {
        this.builtIn = builder.builtIn;
        this.mode = builder.mode;
        this.name = builder.name;
        this.options = builder.options;
        this.permission = builder.permission;
        this.tools = builder.tools;
        this.description = builder.description;
        this.model = builder.model;
        this.prompt = builder.prompt;
        this.temperature = builder.temperature;
        this.topP = builder.topP;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public List<AgentPermissionRule> getPermission() {
        return permission;
    }

    public Map<String, Boolean> getTools() {
        return tools;
    }

    public String getDescription() {
        return description;
    }

    public AgentModel getModel() {
        return model;
    }

    public String getPrompt() {
        return prompt;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getTopP() {
        return topP;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A Builder can be reused. Each build call makes a new Agent from the values set so far, and
     * Agents built from the same builder share the same map and list instances.
     */
    public static class Builder {
        private boolean builtIn;
        private String mode;
        private String name;
        private Map<String, Object> options;
        private List<AgentPermissionRule> permission;
        private Map<String, Boolean> tools;
        private String description;
        private AgentModel model;
        private String prompt;
        /**
         * The primitive fields default to 0.0 and false, so build succeeds even when nothing was
         * set.
         */
        private double temperature;
        private double topP;

        public Builder builtIn(boolean builtIn) {
            this.builtIn = builtIn;
            return this;
        }

        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder options(Map<String, Object> options) {
            this.options = options;
            return this;
        }

        public Builder permission(List<AgentPermissionRule> permission) {
            this.permission = permission;
            return this;
        }

        public Builder tools(Map<String, Boolean> tools) {
            this.tools = tools;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder model(AgentModel model) {
            this.model = model;
            return this;
        }

        public Builder prompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder topP(double topP) {
            this.topP = topP;
            return this;
        }

        public Agent build() {
            return new Agent(this);
        }
    }
}
