package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.http.HttpResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.http.SseEventStream;
import com.dornemex.abi.ai.harness.opencode.sdk.model.config.Config;
import com.dornemex.abi.ai.harness.opencode.sdk.model.global.HealthResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.model.global.UpgradeParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.global.UpgradeResponse;

import java.util.Collections;

/**
 * Global API for server-wide operations.
 *
 * <p>Includes health checks, event streams, configuration management, and system operations.</p>
 */
public class GlobalApi extends BaseApi {

    public GlobalApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Get server health status.
     *
     * @return health response
     */
    public HealthResponse health() {
        // Global endpoints take no directory. The empty map sends no query parameters.
        return get("global/health", Collections.emptyMap(), HealthResponse.class);
    }

    /**
     * Subscribe to global events (SSE streaming).
     *
     * @return event stream
     */
    public SseEventStream event() {
        // If the request fails, this throws ApiException with a fixed message and no server body.
        // Otherwise the stream wraps the response.
        HttpResponse response = doStreamingRequest("GET", "global/event", Collections.emptyMap());
        return new SseEventStream(response);
    }

    /**
     * Subscribe to global sync events (SSE streaming).
     *
     * @return event stream
     */
    public SseEventStream syncEvent() {
        // This behaves like event(), but on the global/sync-event path.
        HttpResponse response = doStreamingRequest("GET", "global/sync-event", Collections.emptyMap());
        return new SseEventStream(response);
    }

    /**
     * Get global configuration.
     *
     * @return configuration
     */
    public Config getConfig() {
        // This is server-wide config, read without a directory, unlike ConfigApi.get, which scopes
        // by directory.
        return get("global/config", Collections.emptyMap(), Config.class);
    }

    /**
     * Update global configuration.
     *
     * @param config configuration to update
     * @return updated configuration
     */
    public Config updateConfig(Config config) {
        // This is sent as PATCH like ConfigApi.update, but no directory parameter is ever added.
        return patch("global/config", Collections.emptyMap(), config, Config.class);
    }

    /**
     * Dispose server instances.
     *
     * @return true if successful
     */
    public Boolean dispose() {
        // The POST has no body; the path alone selects the action.
        return post("global/dispose", Collections.emptyMap(), null, Boolean.class);
    }

    /**
     * Upgrade opencode.
     *
     * @param params upgrade parameters
     * @return upgrade response
     */
    public UpgradeResponse upgrade(UpgradeParams params) {
        // params is serialized as the body, and a null params sends no body.
        return post("global/upgrade", Collections.emptyMap(), params, UpgradeResponse.class);
    }
}
