/*
 * Lists the kinds of workflow node, each paired with the string that names it in a graph's
 * configuration. A lookup map filled when the enum loads turns such a string back into its
 * constant. Two fixed lists mark which types may keep going or be retried after an error.
 */
package com.dornemex.abi.ai.flowengine.nodes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum NodeType {
    START("start"),
    END("end"),
    ANSWER("answer"),
    LLM("llm"),
    KNOWLEDGE_RETRIEVAL("knowledge-retrieval"),
    IF_ELSE("if-else"),
    CODE("code"),
    TEMPLATE_TRANSFORM("template-transform"),
    QUESTION_CLASSIFIER("question-classifier"),
    HTTP_REQUEST("http-request"),
    TOOL("tool"),
    VARIABLE_AGGREGATOR("variable-aggregator"),
    LEGACY_VARIABLE_AGGREGATOR("variable-assigner"), // original name of VARIABLE_AGGREGATOR
    LOOP("loop"),
    LOOP_START("loop-start"),
    LOOP_END("loop-end"),
    ITERATION("iteration"),
    ITERATION_START("iteration-start"),  // fake start node for iteration.
    PARAMETER_EXTRACTOR("parameter-extractor"),
    VARIABLE_ASSIGNER("assigner"),
    DOCUMENT_EXTRACTOR("document-extractor"),
    LIST_OPERATOR("list-operator"),
    AGENT("agent");


    /**
     * Filled once by the static block below; the 23 value strings are all distinct, so no constant
     * overwrites another.
     */
    private static Map<String, NodeType> valueMap = new HashMap<>();

    static {
        for (NodeType nodeType : NodeType.values()) {
            valueMap.put(nodeType.value, nodeType);
        }
    }

    private final String value;

    NodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the config string, so messages built by concatenation show "if-else" rather than
     * IF_ELSE.
     */
    public String toString() {
        return this.value;
    }

    /**
     * Returns null for a string that names no type, including null.
     */
    public static NodeType fromValue(String value) {
        return valueMap.get(value);
    }

    /**
     * Read by BaseNode.shouldContinueOnError; the retry list below holds the same four types.
     */
    public static final List<NodeType> CONTINUE_ON_ERROR_NODE_TYPES = Collections.unmodifiableList(
            Arrays.asList(LLM, CODE, TOOL, HTTP_REQUEST)
    );
    public static final List<NodeType> RETRY_ON_ERROR_NODE_TYPES = Collections.unmodifiableList(
            Arrays.asList(LLM, CODE, TOOL, HTTP_REQUEST)
    );
}
