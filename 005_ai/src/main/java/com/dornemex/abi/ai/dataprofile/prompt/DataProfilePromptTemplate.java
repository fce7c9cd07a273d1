/*
 * Builds the three data-profile prompts (system, table generation and theme summary) by loading
 * each template through PromptTemplate from a classpath resource path paired with a property key,
 * then applying a variable map. Every prompt receives schemaVersion; the table and summary prompts
 * add their facts JSON under their own variable name.
 */
package com.dornemex.abi.ai.dataprofile.prompt;

import com.dornemex.abi.ai.prompt.PromptTemplate;

import java.util.HashMap;
import java.util.Map;

public class DataProfilePromptTemplate {

    private static final String SYSTEM_PROMPT_RESOURCE = "com/dornemex/abi/ai/dataprofile/prompt/data_profile_system.md";
    private static final String TABLE_GENERATION_PROMPT_RESOURCE = "com/dornemex/abi/ai/dataprofile/prompt/data_profile_table_generation.md";
    private static final String THEME_SUMMARY_PROMPT_RESOURCE = "com/dornemex/abi/ai/dataprofile/prompt/data_profile_theme_summary.md";

    private static final String SYSTEM_PROMPT_PROPERTY = "abi.ai.prompt.data_profile.system";
    private static final String TABLE_GENERATION_PROMPT_PROPERTY = "abi.ai.prompt.data_profile.table_generation";
    private static final String THEME_SUMMARY_PROMPT_PROPERTY = "abi.ai.prompt.data_profile.theme_summary";

    /**
     * Only static builders exist, so the class is not meant to be instantiated.
     */
    private DataProfilePromptTemplate() {
    }

    public static String systemPrompt(String schemaVersion) {
        return PromptTemplate.fromResource(SYSTEM_PROMPT_RESOURCE, SYSTEM_PROMPT_PROPERTY).apply(commonVariables(schemaVersion));
    }

    public static String tableGenerationPrompt(String schemaVersion, String tableFactsJson) {
        Map<String, String> variables = commonVariables(schemaVersion);
        // A null facts string becomes {} so the template always receives JSON object text rather
        // than a missing variable.
        variables.put("tableFactsJson", tableFactsJson == null ? "{}" : tableFactsJson);
        return PromptTemplate.fromResource(TABLE_GENERATION_PROMPT_RESOURCE, TABLE_GENERATION_PROMPT_PROPERTY).apply(variables);
    }

    public static String themeSummaryPrompt(String schemaVersion, String summaryFactsJson) {
        Map<String, String> variables = commonVariables(schemaVersion);
        variables.put("summaryFactsJson", summaryFactsJson == null ? "{}" : summaryFactsJson);
        return PromptTemplate.fromResource(THEME_SUMMARY_PROMPT_RESOURCE, THEME_SUMMARY_PROMPT_PROPERTY).apply(variables);
    }

    private static Map<String, String> commonVariables(String schemaVersion) {
        // Returns a new mutable map on each call so the table and summary builders can add their
        // own entry without affecting other calls; a null schemaVersion is stored as null.
        Map<String, String> variables = new HashMap<>(4);
        variables.put("schemaVersion", schemaVersion);
        return variables;
    }

}
