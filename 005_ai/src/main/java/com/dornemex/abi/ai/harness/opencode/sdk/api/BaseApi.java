/*
 * Gives each server endpoint module one-line access to the HTTP client and JSON serializer held by
 * the shared config. Every verb helper serializes a non-null body to JSON, sends it through
 * doRequest, and deserializes the response body into the requested Class or generic Type. A
 * non-success status becomes an ApiException. Event streams go through doStreamingRequest instead,
 * which returns the unread response for the caller to wrap. URLs join the configured base with a
 * relative path, and directoryParams builds the query map that most modules extend.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.exception.ApiException;
import com.dornemex.abi.ai.harness.opencode.sdk.http.HttpClient;
import com.dornemex.abi.ai.harness.opencode.sdk.http.HttpRequest;
import com.dornemex.abi.ai.harness.opencode.sdk.http.HttpResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.serialization.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for all API modules.
 * Provides common HTTP request methods and utilities.
 */
public abstract class BaseApi {
    protected final OpenCodeConfig config;
    protected final HttpClient httpClient;
    protected final JsonSerializer jsonSerializer;

    protected BaseApi(OpenCodeConfig config) {
        this.config = config;
        // Taken from the config once, so every module built from the same config shares this
        // client; OpenCodeClient.close closes it for all of them.
        this.httpClient = config.getHttpClient();
        this.jsonSerializer = config.getJsonSerializer();
    }

    /**
     * Performs a GET request and deserializes the response.
     */
    protected <T> T get(String path, Map<String, String> queryParams, Class<T> responseType) {
        HttpResponse response = doRequest("GET", path, queryParams, null);
        // The Class and Type overloads differ only in which deserializer overload they reach. Type
        // is needed for generic results such as List<Agent> built with a TypeToken, because a
        // Class literal cannot carry the element type.
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a GET request for generic types.
     */
    protected <T> T get(String path, Map<String, String> queryParams, Type responseType) {
        HttpResponse response = doRequest("GET", path, queryParams, null);
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a POST request and deserializes the response.
     */
    protected <T> T post(String path, Map<String, String> queryParams, Object body, Class<T> responseType) {
        // A null body sends no payload, because doRequest then skips builder.body;
        // GlobalApi.dispose posts this way with headers only.
        String jsonBody = body != null ? jsonSerializer.serialize(body) : null;
        HttpResponse response = doRequest("POST", path, queryParams, jsonBody);
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a POST request for generic types.
     */
    protected <T> T post(String path, Map<String, String> queryParams, Object body, Type responseType) {
        String jsonBody = body != null ? jsonSerializer.serialize(body) : null;
        HttpResponse response = doRequest("POST", path, queryParams, jsonBody);
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a PATCH request and deserializes the response.
     */
    protected <T> T patch(String path, Map<String, String> queryParams, Object body, Class<T> responseType) {
        String jsonBody = body != null ? jsonSerializer.serialize(body) : null;
        HttpResponse response = doRequest("PATCH", path, queryParams, jsonBody);
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a PUT request and deserializes the response.
     */
    protected <T> T put(String path, Map<String, String> queryParams, Object body, Class<T> responseType) {
        String jsonBody = body != null ? jsonSerializer.serialize(body) : null;
        HttpResponse response = doRequest("PUT", path, queryParams, jsonBody);
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a DELETE request and deserializes the response.
     */
    protected <T> T delete(String path, Map<String, String> queryParams, Object body, Class<T> responseType) {
        String jsonBody = body != null ? jsonSerializer.serialize(body) : null;
        HttpResponse response = doRequest("DELETE", path, queryParams, jsonBody);
        return jsonSerializer.deserialize(response.getBody(), responseType);
    }

    /**
     * Performs a streaming request (for SSE).
     */
    protected HttpResponse doStreamingRequest(String method, String path, Map<String, String> queryParams) {
        // Accept asks for an event stream rather than JSON, and no body is ever attached here.
        String url = buildUrl(path);

        HttpRequest.Builder builder = HttpRequest.builder()
            .method(method)
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json");

        if (queryParams != null) {
            builder.queryParams(queryParams);
        }

        // The response is handed back unread so a stream reader can consume it.
        HttpResponse response = httpClient.executeStreaming(builder.build());

        if (!response.isSuccessful()) {
            // Unlike doRequest, the error body is not read into the exception, so only the status
            // code reaches the caller.
            throw new ApiException(response.getStatusCode(), "Streaming request failed");
        }

        return response;
    }

    private HttpResponse doRequest(String method, String path, Map<String, String> queryParams, String body) {
        String url = buildUrl(path);

        HttpRequest.Builder builder = HttpRequest.builder()
            .method(method)
            .url(url)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json");

        if (queryParams != null) {
            builder.queryParams(queryParams);
        }

        if (body != null) {
            builder.body(body);
        }

        HttpResponse response = httpClient.execute(builder.build());

        if (!response.isSuccessful()) {
            // The raw error body becomes the exception message, so callers see the server's own
            // error text next to the status code.
            throw new ApiException(response.getStatusCode(), response.getBody());
        }

        return response;
    }

    /**
     * Builds the full URL from path.
     */
    protected String buildUrl(String path) {
        String base = config.getBaseUrl();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + path;
    }

    /**
     * Adds directory parameter if present.
     */
    protected Map<String, String> directoryParams(String directory) {
        // A new LinkedHashMap is returned each time because callers such as FileApi.list add
        // "path" or "query" to it afterwards. Insertion order keeps directory first. A null or
        // empty directory leaves the map empty, so no directory parameter is sent.
        Map<String, String> params = new LinkedHashMap<>();
        if (directory != null && !directory.isEmpty()) {
            params.put("directory", directory);
        }
        return params;
    }
}
