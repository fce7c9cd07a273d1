package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.permission.PermissionReplyParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.permission.PermissionRequest;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Permission API for managing permission requests and responses.
 */
public class PermissionApi extends BaseApi {

    public PermissionApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * List permission requests.
     *
     * @param directory working directory
     * @return list of permission requests
     */
    public List<PermissionRequest> list(String directory) {
        Map<String, String> queryParams = directoryParams(directory);

        Type listType = new TypeToken<List<PermissionRequest>>() {}.getType();
        // The TypeToken keeps PermissionRequest as the element type for Gson.
        return get("permission", queryParams, listType);
    }

    /**
     * Respond to a permission request.
     *
     * @param requestID permission request ID
     * @param params    reply parameters
     * @return true if successful
     */
    public Boolean reply(String requestID, PermissionReplyParams params) {
        // params must not be null. Its directory goes into the query string, and the same object
        // is sent as the JSON body.
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        // requestID is formatted into the path between permission and reply.
        return post(String.format("permission/%s/reply", requestID), queryParams, params, Boolean.class);
    }
}
