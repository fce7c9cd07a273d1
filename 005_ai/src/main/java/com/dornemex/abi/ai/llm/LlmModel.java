/*
 * Maps a request model name to whether it supports a thinking mode and which body field expresses
 * it. LlmChatClient.doChat calls fromModelName for each request, and its result decides whether
 * applyThinking runs.
 */
package com.dornemex.abi.ai.llm;

/**
 * LLM模型枚举，声明式管理模型特征
 *
 * <p><b>扩展方式</b>：</p>
 * <ol>
 *   <li>在此枚举中添加新模型定义</li>
 *   <li>指定matchPrefix匹配LLM模型名</li>
 *   <li>设置supportsThinking和thinkingStyle声明thinking能力</li>
 * </ol>
 *
 * @see ThinkingStyle
 */
public enum LlmModel {
    /**
     * 智谱GLM模型系列
     * <p>支持thinking模式，使用enable_thinking字段</p>
     */
    GLM("glm", true, ThinkingStyle.ENABLE_THINKING_FLAG),

    /**
     * 阿里通义千问Qwen3系列
     * <p>支持thinking模式，使用enable_thinking字段</p>
     * <p>注意：matchPrefix为"qwen3"，仅匹配Qwen3，不包括旧版Qwen</p>
     */
    QWEN3("qwen3", true, ThinkingStyle.ENABLE_THINKING_FLAG),

    /**
     * 未知或未配置的模型
     * <p>默认不支持thinking</p>
     */
    UNKNOWN(null, false, ThinkingStyle.NONE);

    /**
     * Lowercase prefix compared against the lowercased name; null for UNKNOWN so it never matches.
     */
    private final String matchPrefix;
    private final boolean supportsThinking;
    private final ThinkingStyle thinkingStyle;

    LlmModel(String matchPrefix, boolean supportsThinking, ThinkingStyle thinkingStyle) {
        this.matchPrefix = matchPrefix;
        this.supportsThinking = supportsThinking;
        this.thinkingStyle = thinkingStyle;
    }

    /**
     * 是否支持thinking模式
     */
    public boolean supportsThinking() {
        return supportsThinking;
    }

    /**
     * 获取thinking风格
     */
    public ThinkingStyle getThinkingStyle() {
        return thinkingStyle;
    }

    /**
     * 通过模型名称解析模型枚举（按前缀匹配，忽略大小写）
     *
     * @param modelName 模型名称（如glm-4-flash、qwen3-coder-plus）
     * @return 对应的枚举值，匹配失败返回UNKNOWN
     */
    public static LlmModel fromModelName(String modelName) {
        // Null and empty names both map to UNKNOWN without scanning.
        if (modelName == null || modelName.isEmpty()) {
            return UNKNOWN;
        }
        String lower = modelName.toLowerCase();
        // Scans in declaration order and the first prefix match wins; for example, "GLM-4-Flash"
        // lowercases to "glm-4-flash" and gives GLM, while "qwen2-max" matches nothing and gives
        // UNKNOWN.
        for (LlmModel model : values()) {
            if (model.matchPrefix != null && lower.startsWith(model.matchPrefix)) {
                return model;
            }
        }
        return UNKNOWN;
    }
}
