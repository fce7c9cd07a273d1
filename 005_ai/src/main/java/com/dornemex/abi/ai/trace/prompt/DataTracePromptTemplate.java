/*
 * Renders the system and user prompts for data tracing through PromptTemplate, identifying each
 * template by a classpath resource path and a property key.
 */
package com.dornemex.abi.ai.trace.prompt;

import com.dornemex.abi.ai.prompt.PromptTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于内外置 Markdown 模板渲染数据溯源提示词。
 */
public class DataTracePromptTemplate {

    private static final String SYSTEM_RESOURCE = "com/dornemex/abi/ai/trace/prompt/data_trace_system.md";
    private static final String USER_RESOURCE = "com/dornemex/abi/ai/trace/prompt/data_trace_user.md";
    private static final String SYSTEM_PROPERTY = "abi.ai.prompt.data_trace.system";
    private static final String USER_PROPERTY = "abi.ai.prompt.data_trace.user";

    private DataTracePromptTemplate() {
    }

    public static String systemPrompt() {
        // The system prompt takes no variables, so an empty map is applied.
        return PromptTemplate.fromResource(SYSTEM_RESOURCE, SYSTEM_PROPERTY).apply(Collections.<String, String>emptyMap());
    }

    public static String userPrompt(String history, String context, String target) {
        // Null inputs become empty strings, so each of the three placeholders (history, context
        // and target) always receives a value.
        Map<String, String> variables = new HashMap<String, String>(4);
        variables.put("history", history == null ? "" : history);
        variables.put("context", context == null ? "" : context);
        variables.put("target", target == null ? "" : target);
        return PromptTemplate.fromResource(USER_RESOURCE, USER_PROPERTY).apply(variables);
    }
}
