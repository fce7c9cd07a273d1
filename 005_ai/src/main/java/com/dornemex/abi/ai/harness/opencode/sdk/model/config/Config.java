/*
 * Holds a configuration: a schema reference, model and small-model names, theme, username and
 * three boolean flags. When Gson reads it, fields match JSON keys by name, and schema is read from
 * "$schema". Code can also build one with builder(), set any subset of values and call build().
 * Fields cannot be reassigned after construction, and every value the builder never set stays null
 * or false.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.config;

import com.google.gson.annotations.SerializedName;

public class Config {
    /**
     * Without this annotation, Gson would look for the key "schema" and leave this field null when
     * the JSON writes "$schema".
     */
    @SerializedName("$schema")
    private final String schema;
    /**
     * The three primitive flags cannot express "not set". A Config built without autoshare(true)
     * reports isAutoshare() as false, the same as an explicit false.
     */
    private final boolean autoshare;
    private final boolean autoupdate;
    private final String model;
    /**
     * small_model keeps the JSON's snake-case key under Gson's default naming, while
     * getSmallModel() and smallModel() use the camel-case Java name.
     */
    private final String small_model;
    private final String theme;
    private final String username;
    private final boolean snapshot;

    private Config(Builder builder) {
        this.schema = builder.schema;
        this.autoshare = builder.autoshare;
        this.autoupdate = builder.autoupdate;
        this.model = builder.model;
        this.small_model = builder.small_model;
        this.theme = builder.theme;
        this.username = builder.username;
        this.snapshot = builder.snapshot;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isAutoshare() {
        return autoshare;
    }

    public boolean isAutoupdate() {
        return autoupdate;
    }

    public String getModel() {
        return model;
    }

    public String getSmallModel() {
        return small_model;
    }

    public String getTheme() {
        return theme;
    }

    public String getUsername() {
        return username;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String schema;
        private boolean autoshare;
        private boolean autoupdate;
        private String model;
        private String small_model;
        private String theme;
        private String username;
        private boolean snapshot;

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder autoshare(boolean autoshare) {
            this.autoshare = autoshare;
            return this;
        }

        public Builder autoupdate(boolean autoupdate) {
            this.autoupdate = autoupdate;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder smallModel(String small_model) {
            this.small_model = small_model;
            return this;
        }

        public Builder theme(String theme) {
            this.theme = theme;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder snapshot(boolean snapshot) {
            this.snapshot = snapshot;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
