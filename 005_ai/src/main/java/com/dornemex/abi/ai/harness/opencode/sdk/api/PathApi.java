package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.path.Path;

import java.util.Map;

/**
 * Path API for path information.
 */
public class PathApi extends BaseApi {

    public PathApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Get current path information.
     *
     * @param directory working directory
     * @return path info
     */
    public Path get(String directory) {
        Map<String, String> params = directoryParams(directory);
        // This calls the inherited three-argument get. The one-argument public get does not
        // recurse.
        return get("path", params, Path.class);
    }
}
