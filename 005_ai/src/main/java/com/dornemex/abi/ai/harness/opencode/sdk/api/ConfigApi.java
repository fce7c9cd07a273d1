package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.config.Config;

import java.util.Map;

/**
 * Config API for configuration management.
 */
public class ConfigApi extends BaseApi {

    public ConfigApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Get configuration.
     *
     * @param directory working directory
     * @return configuration
     */
    public Config get(String directory) {
        Map<String, String> params = directoryParams(directory);
        // This calls the inherited three-argument get. The public one-argument get is a different
        // overload, so it does not recurse.
        return get("config", params, Config.class);
    }

    /**
     * Update configuration.
     *
     * @param config    configuration to update
     * @param directory working directory
     * @return updated configuration
     */
    public Config update(Config config, String directory) {
        Map<String, String> params = directoryParams(directory);
        // The config parameter shadows the inherited config field. The update is sent as PATCH,
        // and a null config sends no body.
        return patch("config", params, config, Config.class);
    }
}
