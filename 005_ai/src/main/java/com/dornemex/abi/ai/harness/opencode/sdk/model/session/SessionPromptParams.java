/*
 * Gathers a prompt request: untyped parts, a directory, an agent, a messageID, an optional model
 * pair, a noReply flag, system text and a map of Boolean switches. The model pair is its own
 * immutable SessionPromptParamsModel, which is built first through its own builder and then passed
 * to this class's builder. build() copies references without checks or defaults, so anything not
 * set reads back as null.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

import java.util.List;
import java.util.Map;

/**
 * 发送提示词请求
 */
public class SessionPromptParams {

    /**
     * Each part is a raw Map<String, Object>, and the list is kept as passed, not copied, so later
     * edits to it show through getParts().
     */
    private final List<Map<String, Object>> parts;
    private final String directory;
    private final String agent;
    private final String messageID;
    /**
     * This is null when no model was set. Otherwise it holds both modelID and providerID, either
     * of which may itself be null.
     */
    private final SessionPromptParamsModel model;
    /**
     * This is a boxed Boolean, so null (never set) stays distinct from false. Unboxing a null
     * result into a boolean throws NullPointerException.
     */
    private final Boolean noReply;
    private final String system;
    /**
     * Maps String keys to Boolean values and is kept as given. A key absent from the map has no
     * entry, so get(key) returns null rather than false.
     */
    private final Map<String, Boolean> tools;

    /**
     * This constructor is private and copies all eight builder fields in one step, with no
     * validation.
     */
    private SessionPromptParams(Builder builder) {
        this.parts = builder.parts;
        this.directory = builder.directory;
        this.agent = builder.agent;
        this.messageID = builder.messageID;
        this.model = builder.model;
        this.noReply = builder.noReply;
        this.system = builder.system;
        this.tools = builder.tools;
    }

    public List<Map<String, Object>> getParts() {
        return parts;
    }

    public String getDirectory() {
        return directory;
    }

    public String getAgent() {
        return agent;
    }

    public String getMessageID() {
        return messageID;
    }

    public SessionPromptParamsModel getModel() {
        return model;
    }

    public Boolean getNoReply() {
        return noReply;
    }

    public String getSystem() {
        return system;
    }

    public Map<String, Boolean> getTools() {
        return tools;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters may be called in any order and more than once, with the last value winning. The
     * nested model must already be built before model(...) is called, since it takes a finished
     * SessionPromptParamsModel.
     */
    public static class Builder {
        private List<Map<String, Object>> parts;
        private String directory;
        private String agent;
        private String messageID;
        private SessionPromptParamsModel model;
        private Boolean noReply;
        private String system;
        private Map<String, Boolean> tools;

        public Builder parts(List<Map<String, Object>> parts) {
            this.parts = parts;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder agent(String agent) {
            this.agent = agent;
            return this;
        }

        public Builder messageID(String messageID) {
            this.messageID = messageID;
            return this;
        }

        public Builder model(SessionPromptParamsModel model) {
            this.model = model;
            return this;
        }

        public Builder noReply(Boolean noReply) {
            this.noReply = noReply;
            return this;
        }

        public Builder system(String system) {
            this.system = system;
            return this;
        }

        public Builder tools(Map<String, Boolean> tools) {
            this.tools = tools;
            return this;
        }

        /**
         * Each call returns a new SessionPromptParams that shares the builder's current list, map
         * and model references.
         */
        public SessionPromptParams build() {
            return new SessionPromptParams(this);
        }
    }

    /**
     * 发送提示词请求的模型参数
     */
    public static class SessionPromptParamsModel {
        /**
         * modelID and providerID are independent strings, and nothing checks that both are set.
         */
        private final String modelID;
        private final String providerID;

        /**
         * This constructor is private, so instances come only from
         * SessionPromptParamsModel.builder().build().
         */
        private SessionPromptParamsModel(Builder builder) {
            this.modelID = builder.modelID;
            this.providerID = builder.providerID;
        }

        public String getModelID() {
            return modelID;
        }

        public String getProviderID() {
            return providerID;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Inside SessionPromptParamsModel, the simple name Builder refers to this nested builder,
         * not to SessionPromptParams.Builder.
         */
        public static class Builder {
            private String modelID;
            private String providerID;

            public Builder modelID(String modelID) {
                this.modelID = modelID;
                return this;
            }

            public Builder providerID(String providerID) {
                this.providerID = providerID;
                return this;
            }

            /**
             * Creates a new model pair from the two current values, either of which may be null.
             */
            public SessionPromptParamsModel build() {
                return new SessionPromptParamsModel(this);
            }
        }
    }
}
