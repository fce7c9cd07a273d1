package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.command.Command;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Command API for managing commands.
 */
public class CommandApi extends BaseApi {

    public CommandApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * List all commands.
     *
     * @param directory optional working directory
     * @return list of commands
     */
    public List<Command> list(String directory) {
        // A null or empty directory sends no directory parameter.
        Map<String, String> params = directoryParams(directory);
        // Use Type literal for List<Command> generic type
        Type listType = new TypeToken<List<Command>>() {}.getType();
        // The TypeToken keeps List<Command> at runtime, so elements deserialize as Command rather
        // than generic maps.
        return get("command", params, listType);
    }
}
