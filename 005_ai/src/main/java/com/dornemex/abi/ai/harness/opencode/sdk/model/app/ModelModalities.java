/*
 * Immutable holder for two string lists, the input and output modalities, created by Gson or
 * through builder() and build().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

import java.util.List;

/**
 * 模型模态
 */
public class ModelModalities {
    private final List<String> input;
    private final List<String> output;

    /**
     * Stores the builder's list references as they are, so the object shares those lists. Editing
     * a list after build() shows through getInput() or getOutput(), and a list that was never set
     * stays null.
     */
    private ModelModalities(Builder builder) {
        this.input = builder.input;
        this.output = builder.output;
    }

    public List<String> getInput() {
        return input;
    }

    public List<String> getOutput() {
        return output;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> input;
        private List<String> output;

        public Builder input(List<String> input) {
            this.input = input;
            return this;
        }

        public Builder output(List<String> output) {
            this.output = output;
            return this;
        }

        public ModelModalities build() {
            return new ModelModalities(this);
        }
    }
}
