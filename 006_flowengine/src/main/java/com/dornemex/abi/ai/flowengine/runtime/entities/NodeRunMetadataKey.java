/*
 * Names the metadata keys of a node run by their snake_case string values and maps those strings
 * back to constants.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.Map;

public enum NodeRunMetadataKey {

    /**
     * 累计token
     */
    TOTAL_TOKENS("total_tokens"),

    /**
     * 累计价格
     */
    TOTAL_PRICE("total_price"),

    /**
     * 货币
     */
    CURRENCY("currency"),

    /**
     * tool信息
     */
    TOOL_INFO("tool_info"),

    /**
     * agent log
     */
    AGENT_LOG("agent_log"),

    /**
     * iteration_id
     */
    ITERATION_ID("iteration_id"),

    /**
     * iteration current index
     */
    ITERATION_INDEX("iteration_index"),

    /**
     * loop_id
     */
    LOOP_ID("loop_id"),

    /**
     * loop current index
     */
    LOOP_INDEX("loop_index"),

    /**
     * parallel_id
     */
    PARALLEL_ID("parallel_id"),

    /**
     * parallel_start_node
     */
    PARALLEL_START_NODE_ID("parallel_start_node_id"),

    /**
     * parent parallel_id
     */
    PARENT_PARALLEL_ID("parent_parallel_id"),

    /**
     * parent_parallel_start_node
     */
    PARENT_PARALLEL_START_NODE_ID("parent_parallel_start_node_id"),

    PARALLEL_MODE_RUN_ID("parallel_mode_run_id"),

    ITERATION_DURATION_MAP("iteration_duration_map"),

    LOOP_DURATION_MAP("loop_duration_map"),

    ERROR_STRATEGY("error_strategy"),

    LOOP_VARIABLE_MAP("loop_variable_map");

    private final String value;

    /**
     * Filled once by the static block below. Java runs that block after all constants are created,
     * so values() is complete there.
     */
    private static final Map<String, NodeRunMetadataKey> lookup = new HashMap<>();
    static {
        for (NodeRunMetadataKey key : values()) {
            lookup.put(key.getValue(), key);
        }
    }
    NodeRunMetadataKey(String value) {
        this.value = value;
    }
    public String getValue(){
        return this.value;
    }
    /**
     * Returns null for a string that matches no constant's value, including null.
     */
    public static NodeRunMetadataKey fromValue(String value){
        return lookup.get(value);
    }

}
