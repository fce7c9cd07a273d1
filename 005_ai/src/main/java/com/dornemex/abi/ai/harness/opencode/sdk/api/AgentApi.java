package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.agent.Agent;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Agent API for managing AI agents.
 */
public class AgentApi extends BaseApi {

    public AgentApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * List all agents.
     *
     * @param directory optional working directory
     * @return list of agents
     */
    public List<Agent> list(String directory) {
        // A null or empty directory adds no query parameter.
        Map<String, String> params = directoryParams(directory);
        // Use Type literal for List<Agent> generic type
        Type listType = new TypeToken<List<Agent>>() {}.getType();
        // The anonymous TypeToken keeps List<Agent> past erasure. With List.class, Gson would
        // build generic maps instead of Agent objects.
        return get("agent", params, listType);
    }
}
