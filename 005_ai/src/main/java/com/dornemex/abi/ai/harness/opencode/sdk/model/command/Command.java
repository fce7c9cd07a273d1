/*
 * Immutable command record: name, template, agent, description and model strings, plus a subtask
 * flag. Builder setters fill mutable fields and return the builder for chaining. build() hands
 * those fields to the private constructor, which copies them once, and afterwards only getters are
 * available.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.command;

/**
 * 命令信息
 */
public class Command {
    private final String name;
    private final String template;
    private final String agent;
    private final String description;
    private final String model;
    /**
     * subtask is a primitive, so it is false whenever the builder or the JSON leaves it out. The
     * string fields stay null instead.
     */
    private final boolean subtask;

    private Command(Builder builder) {
        this.name = builder.name;
        this.template = builder.template;
        this.agent = builder.agent;
        this.description = builder.description;
        this.model = builder.model;
        this.subtask = builder.subtask;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    public String getAgent() {
        return agent;
    }

    public String getDescription() {
        return description;
    }

    public String getModel() {
        return model;
    }

    public boolean isSubtask() {
        return subtask;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * No field is required or checked. For example, builder().name("x").build() gives a Command
     * whose template, agent, description and model are null. Each build() makes a new instance, so
     * one builder can produce several.
     */
    public static class Builder {
        private String name;
        private String template;
        private String agent;
        private String description;
        private String model;
        private boolean subtask;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder template(String template) {
            this.template = template;
            return this;
        }

        public Builder agent(String agent) {
            this.agent = agent;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder subtask(boolean subtask) {
            this.subtask = subtask;
            return this;
        }

        public Command build() {
            return new Command(this);
        }
    }
}
