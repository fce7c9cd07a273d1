/*
 * Bundles an agent name, a command string and a directory into one value with final fields. Values
 * come only from the builder: each setter returns the builder for chaining, and build hands it to
 * the private constructor.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

public class SessionShellParams {

    private final String agent;

    private final String command;

    private final String directory;

    /**
     * No field is validated here, so an empty or null command is stored as is.
     */
    private SessionShellParams(Builder builder) {
        this.agent = builder.agent;
        this.command = builder.command;
        this.directory = builder.directory;
    }

    public String getAgent() {
        return this.agent;
    }

    public String getCommand() {
        return this.command;
    }

    public String getDirectory() {
        return this.directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String agent;
        private String command;
        private String directory;

        public Builder agent(String agent) {
            this.agent = agent;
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

        public SessionShellParams build() {
            return new SessionShellParams(this);
        }
    }
}
