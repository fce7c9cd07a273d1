/*
 * Carries an optional target string for an upgrade request, created either by the public
 * no-argument constructor or by the Builder.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.global;

public class UpgradeParams {

    private final String target;

    /**
     * Leaves target null, the same result as a Builder on which target(...) is never called.
     */
    public UpgradeParams() {
        this.target = null;
    }

    private UpgradeParams(Builder builder) {
        this.target = builder.target;
    }

    public String getTarget() {
        return target;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String target;

        public Builder target(String target) {
            this.target = target;
            return this;
        }

        public UpgradeParams build() {
            return new UpgradeParams(this);
        }
    }
}
