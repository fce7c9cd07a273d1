/*
 * Describes one model: id and display name, cost and limit sub-objects, capability flags,
 * modalities, provider details, status and a free-form options map. Values arrive either through
 * Gson, which matches fields by name, or through builder(). The builder collects values in mutable
 * fields, and build() passes them to the private constructor, which copies each reference once.
 * The built object exposes only getters, so its fields cannot be reassigned, but the options map
 * and nested objects are the same instances the caller supplied.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

import java.util.Map;

/**
 * 模型信息
 */
public class Model {
    private final String id;
    /**
     * This flag and the other primitive booleans read as false when never set or absent from the
     * JSON, so a missing flag cannot be told apart from an explicit false.
     */
    private final boolean attachment;
    private final ModelCost cost;
    private final ModelLimit limit;
    private final String name;
    private final Map<String, Object> options;
    private final boolean reasoning;
    /**
     * Snake-case names such as release_date and tool_call match the JSON keys under Gson's default
     * field naming. The getters and builder methods use camel case, so renaming these fields
     * changes the wire format but not the Java API.
     */
    private final String release_date;
    private final boolean temperature;
    private final boolean tool_call;
    private final boolean experimental;
    private final ModelModalities modalities;
    private final ModelProvider provider;
    private final String status;

    /**
     * Copies every builder field as it stands at build time, so later builder calls do not reach
     * this instance. The options map is shared, not copied.
     */
    private Model(Builder builder) {
        this.id = builder.id;
        this.attachment = builder.attachment;
        this.cost = builder.cost;
        this.limit = builder.limit;
        this.name = builder.name;
        this.options = builder.options;
        this.reasoning = builder.reasoning;
        this.release_date = builder.release_date;
        this.temperature = builder.temperature;
        this.tool_call = builder.tool_call;
        this.experimental = builder.experimental;
        this.modalities = builder.modalities;
        this.provider = builder.provider;
        this.status = builder.status;
    }

    public String getId() {
        return id;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public ModelCost getCost() {
        return cost;
    }

    public ModelLimit getLimit() {
        return limit;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public boolean isReasoning() {
        return reasoning;
    }

    public String getReleaseDate() {
        return release_date;
    }

    public boolean isTemperature() {
        return temperature;
    }

    public boolean isToolCall() {
        return tool_call;
    }

    public boolean isExperimental() {
        return experimental;
    }

    public ModelModalities getModalities() {
        return modalities;
    }

    public ModelProvider getProvider() {
        return provider;
    }

    public String getStatus() {
        return status;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset fields stay null or false, and nothing is validated, so build() succeeds even with no
     * id. One builder can be reused: each build() makes a new Model from the values set so far.
     */
    public static class Builder {
        private String id;
        private boolean attachment;
        private ModelCost cost;
        private ModelLimit limit;
        private String name;
        private Map<String, Object> options;
        private boolean reasoning;
        private String release_date;
        private boolean temperature;
        private boolean tool_call;
        private boolean experimental;
        private ModelModalities modalities;
        private ModelProvider provider;
        private String status;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder attachment(boolean attachment) {
            this.attachment = attachment;
            return this;
        }

        public Builder cost(ModelCost cost) {
            this.cost = cost;
            return this;
        }

        public Builder limit(ModelLimit limit) {
            this.limit = limit;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder options(Map<String, Object> options) {
            this.options = options;
            return this;
        }

        public Builder reasoning(boolean reasoning) {
            this.reasoning = reasoning;
            return this;
        }

        public Builder releaseDate(String release_date) {
            this.release_date = release_date;
            return this;
        }

        public Builder temperature(boolean temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder toolCall(boolean tool_call) {
            this.tool_call = tool_call;
            return this;
        }

        public Builder experimental(boolean experimental) {
            this.experimental = experimental;
            return this;
        }

        public Builder modalities(ModelModalities modalities) {
            this.modalities = modalities;
            return this;
        }

        public Builder provider(ModelProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Model build() {
            return new Model(this);
        }
    }
}
