/*
 * Immutable pair of context and output limits, held as doubles and made by Gson or by builder()
 * followed by build().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

/**
 * 模型限制
 */
public class ModelLimit {
    /**
     * A limit that is not set or is absent from the JSON reads as 0.0, the same as an explicit
     * zero.
     */
    private final double context;
    private final double output;

    private ModelLimit(Builder builder) {
        this.context = builder.context;
        this.output = builder.output;
    }

    public double getContext() {
        return context;
    }

    public double getOutput() {
        return output;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private double context;
        private double output;

        public Builder context(double context) {
            this.context = context;
            return this;
        }

        public Builder output(double output) {
            this.output = output;
            return this;
        }

        public ModelLimit build() {
            return new ModelLimit(this);
        }
    }
}
