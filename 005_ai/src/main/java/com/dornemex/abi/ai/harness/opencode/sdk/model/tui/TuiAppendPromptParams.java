/*
 * Wraps a text string and a directory as one value with final fields. It is created only through
 * the nested builder, whose build hands its fields to the private constructor.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.tui;

public class TuiAppendPromptParams {

    private final String text;

    private final String directory;

    private TuiAppendPromptParams(Builder builder) {
        this.text = builder.text;
        this.directory = builder.directory;
    }

    public String getText() {
        return this.text;
    }

    public String getDirectory() {
        return this.directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String text;
        private String directory;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        /**
         * Each build returns a fresh instance, and the text is stored unchanged, including when it
         * is null or empty.
         */
        public TuiAppendPromptParams build() {
            return new TuiAppendPromptParams(this);
        }
    }
}
