package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.http.HttpResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.http.SseEventStream;

import java.util.Map;

/**
 * Event API for Server-Sent Events (SSE) streaming.
 */
public class EventApi extends BaseApi {

    public EventApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Subscribe to events (SSE streaming).
     *
     * @param directory working directory
     * @return event stream
     */
    public SseEventStream listStreaming(String directory) {
        Map<String, String> params = directoryParams(directory);
        // doStreamingRequest throws ApiException if the subscription fails. On success the stream
        // wraps the unread response.
        HttpResponse response = doStreamingRequest("GET", "event", params);
        return new SseEventStream(response);
    }
}
