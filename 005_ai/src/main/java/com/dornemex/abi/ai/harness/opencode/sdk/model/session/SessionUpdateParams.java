/*
 * Holds a title and a directory as one parameter value. The value is filled through the nested
 * builder's chained setters and fixed when build calls the private constructor.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

public class SessionUpdateParams {

    private final String title;

    private final String directory;

    /**
     * Fields not set on the builder stay null, and later builder calls do not change an instance
     * already built.
     */
    private SessionUpdateParams(Builder builder) {
        this.title = builder.title;
        this.directory = builder.directory;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDirectory() {
        return this.directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String title;
        private String directory;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public SessionUpdateParams build() {
            return new SessionUpdateParams(this);
        }
    }
}
