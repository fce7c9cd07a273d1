package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.app.AppLogParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.app.AppProvidersResponse;

import java.util.Map;

/**
 * Application API for application management.
 */
public class AppApi extends BaseApi {

    public AppApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Write a log entry.
     *
     * @param params log parameters
     * @return true if successful
     */
    public Boolean log(AppLogParams params) {
        // params must not be null. Its directory goes into the query string, and the whole object
        // is also serialized as the JSON body.
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post("log", queryParams, params, Boolean.class);
    }

    /**
     * List available providers.
     *
     * @param directory working directory
     * @return providers response
     */
    public AppProvidersResponse providers(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // Providers are read from config/providers, not from a path under app.
        return get("config/providers", queryParams, AppProvidersResponse.class);
    }
}
