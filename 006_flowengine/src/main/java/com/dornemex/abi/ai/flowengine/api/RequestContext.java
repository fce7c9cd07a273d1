/*
 * Carries everything one flow execution needs: the flow definition, the conversation and query,
 * input and system variable maps, an event listener, named model configurations and per-workflow
 * tool contexts. Instances come only from the Builder, whose build step rejects a blank query.
 * Model configurations live in the private LLMConfigMap, where a lookup by key falls back to the
 * entry stored under "default". After building, conversationId and query can still be changed
 * through their setters.
 */
package com.dornemex.abi.ai.flowengine.api;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {

    /**
     * The map fields keep the exact references given to the builder, and the getters return those
     * same objects, so a caller that mutates them changes this context. Any field left unset on
     * the builder stays null.
     */
    private final String flowId;
    private final String flowContent;
    private String conversationId;
    private String query;
    private final Map<String, Object> inputs;
    private final Map<String, Object> systemVariables;
    private final EventListener eventListener;
    /**
     * This is null when no builder LLM method was called. In that case getLlmConfig and
     * getDefaultLlmConfig throw NullPointerException.
     */
    private final LLMConfigMap llmConfigMap;
    private Map<String, ToolNodeContext> toolWorkflowContents;
    //额外数据
    private final Map<String, Object> extraData;

    // 私有构造器，确保通过 builder 创建实例
    private RequestContext(Builder builder) {
        this.flowContent = builder.flowContent;
        this.conversationId = builder.conversationId;
        this.query = builder.query;
        this.inputs = builder.inputs;
        this.systemVariables = builder.systemVariables;
        this.eventListener = builder.eventListener;
        this.llmConfigMap = builder.llmConfigMap;
        this.flowId = builder.flowId;
        this.toolWorkflowContents = builder.toolWorkflowContents;
        this.extraData = builder.extraData;
    }

    // 获取 flowId
    public String getFlowId() {
        return flowId;
    }

    // 获取 flowContent
    public String getFlowContent() {
        return flowContent;
    }

    // 获取 conversationId
    public String getConversationId() {
        return conversationId;
    }

    // 获取 query
    public String getQuery() {
        return query;
    }

    public void setConversationId(final String conversationId) {
        this.conversationId = conversationId;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    // 获取 inputs
    public Map<String, Object> getInputs() {
        return inputs;
    }

    // 获取 systemVariables
    public Map<String, Object> getSystemVariables() {
        return systemVariables;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    // 获取 eventListener
    public EventListener getEventListener() {
        return eventListener;
    }

    // 获取 llmConfig
    public LLMConfig getLlmConfig(String configKey) {
        // Delegates to LLMConfigMap.getConfig. An unknown key, or a key mapped to null, yields the
        // default entry, and that entry may itself be null.
        return llmConfigMap.getConfig(configKey);
    }

    public LLMConfig getDefaultLlmConfig() {
        return llmConfigMap.getDefaultConfig();
    }

    // 创建 builder 实例
    public static Builder builder() {
        return new Builder();
    }

    /**
     * If the builder never ran addToolWorkflowContent, this map is null and the call throws
     * NullPointerException. Otherwise a workflowId with no entry returns null.
     */
    public ToolNodeContext getToolWorkflowContent(String workflowId) {
        return toolWorkflowContents.get(workflowId);
    }

    /**
     * The plain setters overwrite one field each and return the same builder. The LLM and
     * tool-content methods instead create their container on first use and add to it, so repeated
     * calls accumulate entries.
     */
    public static class Builder {
        private String flowId;
        private String flowContent;
        private String conversationId;
        private String query;
        private Map<String, Object> inputs;
        private Map<String, Object> systemVariables;
        private EventListener eventListener;
        private LLMConfigMap llmConfigMap;
        private Map<String, ToolNodeContext> toolWorkflowContents;
        private Map<String, Object> extraData;

        // 设置 flowId
        public Builder flowId(String flowId) {
            this.flowId = flowId;
            return this;
        }

        // 设置 flowContent
        public Builder flowContent(String flowContent) {
            this.flowContent = flowContent;
            return this;
        }

        // 设置 conversationId
        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        // 设置 query
        public Builder query(String query) {
            this.query = query;
            return this;
        }

        // 设置 inputs
        public Builder inputs(Map<String, Object> inputs) {
            this.inputs = inputs;
            return this;
        }

        // 设置 systemVariables
        public Builder systemVariables(Map<String, Object> systemVariables) {
            this.systemVariables = systemVariables;
            return this;
        }

        public Builder extraData(Map<String, Object> extraData) {
            this.extraData = extraData;
            return this;
        }

        // 设置 eventListener
        public Builder eventListener(EventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * Stores the config under the key "default". That is the same slot written by
         * llmConfig("default", c) or by a map holding that key, so the last of these calls wins.
         */
        public Builder defaultLlmConfig(LLMConfig config) {
            if (llmConfigMap == null) {
                llmConfigMap = new LLMConfigMap();
            }
            llmConfigMap.addDefaultConfig(config);
            return this;
        }

        /**
         * Copies all entries into the shared config map and overwrites existing keys. A null map
         * makes HashMap.putAll throw NullPointerException.
         */
        public Builder addLlmConfigMap(Map<String, LLMConfig> configMap) {
            if (llmConfigMap == null) {
                llmConfigMap = new LLMConfigMap();
            }
            llmConfigMap.setConfigAll(configMap);
            return this;
        }

        public Builder llmConfig(String key, LLMConfig config) {
            if (llmConfigMap == null) {
                llmConfigMap = new LLMConfigMap();
            }
            llmConfigMap.setConfig(key, config);
            return this;
        }

        /**
         * Creates a small map on the first call. A repeated workflowId replaces the earlier
         * context.
         */
        public Builder addToolWorkflowContent(String workflowId, ToolNodeContext content) {
            if (toolWorkflowContents == null) {
                toolWorkflowContents = new HashMap<>(1);
            }
            this.toolWorkflowContents.put(workflowId, content);
            return this;
        }

        /**
         * The map is created even when content is null. After this call, getToolWorkflowContent
         * returns null for unknown ids instead of throwing.
         */
        public Builder addToolWorkflowContent(Map<String, ToolNodeContext> content) {
            if (toolWorkflowContents == null) {
                toolWorkflowContents = new HashMap<>();
            }
            if (content == null) {
                return this;
            }
            this.toolWorkflowContents.putAll(content);
            return this;
        }

        // 构建 RequestContext 实例
        public RequestContext build() {
            // 校验必要字段
            if (query == null || query.trim().isEmpty()) {
                // Query is the only field validated. A query of only spaces, such as "  ", trims
                // to nothing and is rejected. Every other field may be null.
                throw new IllegalArgumentException("query cannot be null or empty");
            }
            return new RequestContext(this);
        }
    }

    // 静态嵌套类 LLMConfigMap，用于管理 LLM 配置
    private static class LLMConfigMap {
        private Map<String, LLMConfig> configMap = new HashMap<>();

        // 添加默认配置
        public void addDefaultConfig(LLMConfig config) {
            configMap.put("default", config);
        }

        // 获取默认配置
        public LLMConfig getDefaultConfig() {
            return configMap.get("default");
        }

        public void setConfig(String configKey, LLMConfig config) {
            configMap.put(configKey, config);
        }

        public void setConfigAll(Map<String, LLMConfig> configs) {
            configMap.putAll(configs);
        }

        // 获取指定键的配置，若不存在则返回默认配置
        public LLMConfig getConfig(String configKey) {
            // Example: with only "default" set, getConfig("summary") misses and returns the
            // default. getConfig(null) also just misses, because HashMap accepts null keys.
            LLMConfig config = configMap.get(configKey);
            if (config == null) {
                return getDefaultConfig();
            }
            return config;
        }
    }
}
