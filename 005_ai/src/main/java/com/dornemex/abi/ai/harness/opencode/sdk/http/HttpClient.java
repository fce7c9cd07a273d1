package com.dornemex.abi.ai.harness.opencode.sdk.http;

/**
 * HTTP client abstraction.
 */
public interface HttpClient {

    /**
     * Execute an HTTP request.
     *
     * @param request the HTTP request
     * @return the HTTP response
     */
    HttpResponse execute(HttpRequest request);

    /**
     * Execute a streaming HTTP request (e.g., SSE) that keeps the connection open
     * indefinitely for server-side events. Unlike {@link #execute(HttpRequest)},
     * this does NOT consume the response body - the caller must read from the
     * returned InputStream and is responsible for closing the response.
     *
     * @param request the HTTP request
     * @return the HTTP response with an active streaming InputStream
     */
    HttpResponse executeStreaming(HttpRequest request);

    /**
     * Close the HTTP client and release resources.
     */
    void close();
}
