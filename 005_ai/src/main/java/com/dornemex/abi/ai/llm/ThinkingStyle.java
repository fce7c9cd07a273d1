package com.dornemex.abi.ai.llm;

/**
 * Selects how applyThinking writes the thinking switch into the body.
 */
public enum ThinkingStyle {
    /**
     * 使用 enable_thinking 字段 (布尔值)
     * <p>适用于: 智谱GLM、Qwen3</p>
     */
    ENABLE_THINKING_FLAG,
    /**
     * 使用 thinking 对象字段
     * <p>适用于: 预留</p>
     */
    THINKING_OBJECT,

    /**
     * 不使用thinking
     * <p>适用于: 无法确定模型支持情况，默认为NONE，即不使用thinking</p>
     */
    NONE
}
