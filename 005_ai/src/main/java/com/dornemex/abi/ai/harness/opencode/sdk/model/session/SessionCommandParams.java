/*
 * Bundles the strings for a command request (command, arguments, directory, agent, messageID and
 * model) into an immutable object built through SessionCommandParams.builder().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * 执行命令请求
 */
public class SessionCommandParams {

    /**
     * arguments is a single string, not a list, and this class does no splitting or parsing of it.
     */
    private final String arguments;
    private final String command;
    private final String directory;
    private final String agent;
    private final String messageID;
    /**
     * model is a single string here, unlike in SessionPromptParams, which takes a nested
     * modelID/providerID pair.
     */
    private final String model;

    /**
     * This constructor is private and copies all six builder fields at build() time, with no
     * checks.
     */
    private SessionCommandParams(Builder builder) {
        this.arguments = builder.arguments;
        this.command = builder.command;
        this.directory = builder.directory;
        this.agent = builder.agent;
        this.messageID = builder.messageID;
        this.model = builder.model;
    }

    public String getArguments() {
        return arguments;
    }

    public String getCommand() {
        return command;
    }

    public String getDirectory() {
        return directory;
    }

    public String getAgent() {
        return agent;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getModel() {
        return model;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every setter is optional. build() accepts any combination, including none, which gives an
     * object whose getters all return null.
     */
    public static class Builder {
        private String arguments;
        private String command;
        private String directory;
        private String agent;
        private String messageID;
        private String model;

        public Builder arguments(String arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder command(String command) {
            this.command = command;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder agent(String agent) {
            this.agent = agent;
            return this;
        }

        public Builder messageID(String messageID) {
            this.messageID = messageID;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public SessionCommandParams build() {
            return new SessionCommandParams(this);
        }
    }
}
