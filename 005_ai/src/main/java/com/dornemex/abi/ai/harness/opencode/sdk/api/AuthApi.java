package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.auth.Auth;

import java.util.Collections;

/**
 * Auth API for managing authentication credentials.
 */
public class AuthApi extends BaseApi {

    public AuthApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Set authentication credentials for a provider.
     *
     * @param providerID provider identifier
     * @param auth       authentication credentials
     * @return true if successful
     */
    public Boolean set(String providerID, Auth auth) {
        // providerID becomes the last path segment. The empty map means no query parameters, and
        // the auth object is serialized as the body.
        return put(String.format("auth/%s", providerID), Collections.emptyMap(), auth, Boolean.class);
    }

    /**
     * Remove authentication credentials for a provider.
     *
     * @param providerID provider identifier
     * @return true if successful
     */
    public Boolean remove(String providerID) {
        // The body is null, so no request body is set. Only the provider ID in the path identifies
        // the credentials to remove.
        return delete(String.format("auth/%s", providerID), Collections.emptyMap(), null, Boolean.class);
    }
}
