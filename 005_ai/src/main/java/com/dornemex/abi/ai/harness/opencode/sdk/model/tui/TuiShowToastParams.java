/*
 * Collects four strings (a message, a variant, a title and a directory) into one value with final
 * fields. The nested builder's setters may be called in any order, and each returns the builder
 * for chaining. Build passes it to the private constructor, which copies all four at once.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.tui;

public class TuiShowToastParams {

    private final String message;

    /**
     * The variant is a free string with no set of allowed values enforced here, so any text or
     * null passes through.
     */
    private final String variant;

    private final String directory;

    private final String title;

    private TuiShowToastParams(Builder builder) {
        this.message = builder.message;
        this.variant = builder.variant;
        this.directory = builder.directory;
        this.title = builder.title;
    }

    public String getMessage() {
        return this.message;
    }

    public String getVariant() {
        return this.variant;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getTitle() {
        return this.title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String message;
        private String variant;
        private String directory;
        private String title;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder variant(String variant) {
            this.variant = variant;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public TuiShowToastParams build() {
            return new TuiShowToastParams(this);
        }
    }
}
