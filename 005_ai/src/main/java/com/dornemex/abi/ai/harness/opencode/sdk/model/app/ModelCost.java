/*
 * Immutable set of four cost figures (input, output, cache read and cache write), read from JSON
 * or assembled with builder() and build().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

public class ModelCost {
    /**
     * Primitive doubles default to 0.0, so an unset or absent figure reads as zero rather than
     * null.
     */
    private final double input;
    private final double output;
    private final double cacheRead;
    private final double cacheWrite;

    private ModelCost(Builder builder) {
        this.input = builder.input;
        this.output = builder.output;
        this.cacheRead = builder.cacheRead;
        this.cacheWrite = builder.cacheWrite;
    }

    public double getInput() {
        return input;
    }

    public double getOutput() {
        return output;
    }

    public double getCacheRead() {
        return cacheRead;
    }

    public double getCacheWrite() {
        return cacheWrite;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites its field and returns the same builder for chaining. For example,
     * builder().input(3).build() yields input 3.0 and 0.0 for the other three figures.
     */
    public static class Builder {
        private double input;
        private double output;
        private double cacheRead;
        private double cacheWrite;

        public Builder input(double input) {
            this.input = input;
            return this;
        }

        public Builder output(double output) {
            this.output = output;
            return this;
        }

        public Builder cacheRead(double cacheRead) {
            this.cacheRead = cacheRead;
            return this;
        }

        public Builder cacheWrite(double cacheWrite) {
            this.cacheWrite = cacheWrite;
            return this;
        }

        public ModelCost build() {
            return new ModelCost(this);
        }
    }
}
