/*
 * Pairs a command string with a directory as one value with final fields, assembled only by the
 * nested builder. Build hands the builder to the private constructor, which reads both fields
 * once.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.tui;

public class TuiExecuteCommandParams {

    private final String command;

    private final String directory;

    /**
     * The command is not parsed or checked here, so it is stored exactly as given, null included.
     */
    private TuiExecuteCommandParams(Builder builder) {
        this.command = builder.command;
        this.directory = builder.directory;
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
        private String command;
        private String directory;

        public Builder command(String command) {
            this.command = command;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public TuiExecuteCommandParams build() {
            return new TuiExecuteCommandParams(this);
        }
    }
}
