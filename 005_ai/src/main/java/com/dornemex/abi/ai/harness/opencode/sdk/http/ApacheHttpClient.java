/*
 * Sends SDK HttpRequest objects through a pooled Apache HttpClient and turns the replies into
 * HttpResponse objects. It either reads the whole body into a string or leaves the live body
 * stream open for the caller. Both paths share buildRequest and extractHeaders. buildRequest maps
 * the method, body, query parameters and headers, and adds a Basic Authorization header when
 * credentials were given. extractHeaders flattens the response headers into a map. Pool sizes and
 * timeouts are read from system properties once in the constructor, and close releases the client
 * and, when this class created it, the pool.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.http;

import com.dornemex.abi.ai.harness.opencode.sdk.exception.OpenCodeException;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * HttpClient implementation backed by Apache HttpClient.
 * Supports both blocking request/response and streaming (no read timeout)
 * modes.
 */
public class ApacheHttpClient implements HttpClient {

    /**
     * Property names are read only at construction, so changing a property later does not affect
     * an existing instance.
     */
    public static final String KEY_MAX_TOTAL = "abi.ai.opencode.http.pool.maxTotal";
    public static final String KEY_MAX_PER_ROUTE = "abi.ai.opencode.http.pool.maxPerRoute";
    public static final String KEY_CONNECT_TIMEOUT = "abi.ai.opencode.http.connectTimeout";
    public static final String KEY_SOCKET_TIMEOUT = "abi.ai.opencode.http.socketTimeout";
    public static final String KEY_CONNECTION_REQUEST_TIMEOUT = "abi.ai.opencode.http.connectionRequestTimeout";
    public static final String KEY_EVICT_IDLE_SECONDS = "abi.ai.opencode.http.evictIdleSeconds";

    /**
     * These are passed as fallbacks to SystemPropertyUtil.getInt. Timeouts are in milliseconds, as
     * Apache RequestConfig expects, so 30_000 is 30 seconds. With 128 connections per route, two
     * hosts together can fill the total of 256.
     */
    private static final int DEFAULT_MAX_TOTAL = 256;
    private static final int DEFAULT_MAX_PER_ROUTE = 128;
    private static final int DEFAULT_CONNECT_TIMEOUT = 30_000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 60_000;
    private static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 10_000;
    private static final int DEFAULT_EVICT_IDLE_SECONDS = 60;

    private final CloseableHttpClient client;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final String authorizationHeader;
    /**
     * Kept so executeStreaming can rebuild a request config with the same connect and pool-wait
     * limits, changing only the read timeout.
     */
    private final int connectTimeout;
    private final int socketTimeout;
    private final int connectionRequestTimeout;

    /**
     * Create an HTTP client without authentication.
     */
    public ApacheHttpClient() {
        this(null, null);
    }

    /**
     * Create an HTTP client with Basic Authentication.
     *
     * @param username the username for authentication
     * @param password the password for authentication
     */
    public ApacheHttpClient(String username, String password) {
        this.connectTimeout = SystemPropertyUtil.getInt(KEY_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
        this.socketTimeout = SystemPropertyUtil.getInt(KEY_SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
        this.connectionRequestTimeout = SystemPropertyUtil.getInt(KEY_CONNECTION_REQUEST_TIMEOUT,
            DEFAULT_CONNECTION_REQUEST_TIMEOUT);

        this.connectionManager = new PoolingHttpClientConnectionManager();
        this.connectionManager.setMaxTotal(SystemPropertyUtil.getInt(KEY_MAX_TOTAL, DEFAULT_MAX_TOTAL));
        this.connectionManager.setDefaultMaxPerRoute(SystemPropertyUtil.getInt(KEY_MAX_PER_ROUTE, DEFAULT_MAX_PER_ROUTE));

        // The client's background evictor closes connections that have been idle for longer than
        // this many seconds, as well as expired ones.
        int evictIdleSeconds = SystemPropertyUtil.getInt(KEY_EVICT_IDLE_SECONDS, DEFAULT_EVICT_IDLE_SECONDS);

        RequestConfig defaultConfig = RequestConfig.custom()
            .setConnectTimeout(this.connectTimeout)
            .setSocketTimeout(this.socketTimeout)
            .setConnectionRequestTimeout(this.connectionRequestTimeout)
            .build();

        // This default config applies to every request that does not set its own, as
        // executeStreaming does.
        this.client = HttpClients.custom()
            .setConnectionManager(this.connectionManager)
            .setDefaultRequestConfig(defaultConfig)
            .evictIdleConnections(evictIdleSeconds, TimeUnit.SECONDS)
            .evictExpiredConnections()
            .build();

        // Pre-build Authorization header if credentials are provided
        if (username != null && !username.isEmpty() && password != null) {
            String credentials = username + ":" + password;
            String encoded = Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            this.authorizationHeader = "Basic " + encoded;
        } else {
            this.authorizationHeader = null;
        }
    }

    /**
     * Constructor with a pre-configured HttpClient.
     */
    public ApacheHttpClient(CloseableHttpClient client) {
        // The given client is used as is. No Authorization header is added, close does not touch
        // any pool, and the default timeouts only reach streaming requests through their
        // per-request config.
        this.client = client;
        this.connectionManager = null;
        this.authorizationHeader = null;
        this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        this.socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        this.connectionRequestTimeout = DEFAULT_CONNECTION_REQUEST_TIMEOUT;
    }

    @Override
    public HttpResponse execute(HttpRequest request) {
        return doExecute(request);
    }

    /**
     * Execute a streaming request (e.g., SSE) that bypasses socket read timeout.
     * Returns an HttpResponse with an active InputStream that can be read
     * indefinitely while waiting for server events.
     *
     * @param request the HTTP request
     * @return HttpResponse with streaming InputStream
     */
    @Override
    public HttpResponse executeStreaming(HttpRequest request) {
        try {
            HttpRequestBase apacheRequest = buildRequest(request);

            // Override socket read timeout to 0 (infinite) for streaming
            RequestConfig streamingConfig = RequestConfig.custom()
                .setConnectTimeout(this.connectTimeout)
                .setSocketTimeout(0)
                .setConnectionRequestTimeout(this.connectionRequestTimeout)
                .build();
            // A per-request config replaces the client default entirely, so the connect and
            // pool-wait limits have to be copied in here.
            apacheRequest.setConfig(streamingConfig);

            CloseableHttpResponse apacheResponse = client.execute(apacheRequest);

            int statusCode = apacheResponse.getStatusLine().getStatusCode();

            Map<String, String> responseHeaders = extractHeaders(apacheResponse);

            InputStream inputStream = apacheResponse.getEntity() != null
                ? apacheResponse.getEntity().getContent()
                : null;

            // The Apache response is handed to HttpResponse instead of being closed, so the
            // connection stays leased until the caller closes the returned response.
            HttpResponse httpResponse = new HttpResponse(statusCode, responseHeaders, inputStream, apacheResponse);

            // Set up abort action so the caller can cancel the stream
            httpResponse.setAbortAction(new Runnable() {
                @Override
                public void run() {
                    apacheRequest.abort();
                }
            });

            return httpResponse;
        } catch (Exception e) {
            throw new OpenCodeException("HTTP streaming request failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            client.close();
        } catch (IOException ignored) {
            // Ignore close errors
        }
        // Null only when the client came through the one-argument constructor.
        if (connectionManager != null) {
            connectionManager.close();
        }
    }

    /**
     * Execute the HTTP request and buffer the response body.
     */
    private HttpResponse doExecute(HttpRequest request) {
        CloseableHttpResponse apacheResponse = null;
        try {
            HttpRequestBase apacheRequest = buildRequest(request);
            apacheResponse = client.execute(apacheRequest);

            int statusCode = apacheResponse.getStatusLine().getStatusCode();

            Map<String, String> responseHeaders = extractHeaders(apacheResponse);

            // A missing entity gives an empty string, not null. UTF-8 is used only when the
            // response does not name its own charset.
            String body = apacheResponse.getEntity() != null
                ? EntityUtils.toString(apacheResponse.getEntity(), StandardCharsets.UTF_8)
                : "";

            return new HttpResponse(statusCode, responseHeaders, body);
        } catch (Exception e) {
            // Every failure is rethrown as OpenCodeException with the original as its cause,
            // including the unsupported-method exception from buildRequest.
            throw new OpenCodeException("HTTP request failed: " + e.getMessage(), e);
        } finally {
            if (apacheResponse != null) {
                // The rest of the entity is consumed before closing so the connection can go back
                // to the pool for reuse. This runs on both success and failure.
                try {
                    EntityUtils.consumeQuietly(apacheResponse.getEntity());
                    apacheResponse.close();
                } catch (IOException ignored) {
                    // Ignore cleanup errors
                }
            }
        }
    }

    /**
     * Build an Apache HttpRequestBase from the SDK HttpRequest.
     */
    private HttpRequestBase buildRequest(HttpRequest request) throws Exception {
        URI uri = buildUri(request.getUrl(), request.getQueryParams());
        HttpRequestBase apacheRequest;

        // Matching ignores case, so "post" works. GET never sends a body, even when the request
        // has one.
        switch (request.getMethod().toUpperCase()) {
            case "GET":
                apacheRequest = new HttpGet(uri);
                break;
            case "POST":
                HttpPost post = new HttpPost(uri);
                if (request.getBody() != null) {
                    post.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
                }
                apacheRequest = post;
                break;
            case "PATCH":
                HttpPatch patch = new HttpPatch(uri);
                if (request.getBody() != null) {
                    patch.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
                }
                apacheRequest = patch;
                break;
            case "PUT":
                HttpPut put = new HttpPut(uri);
                if (request.getBody() != null) {
                    put.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
                }
                apacheRequest = put;
                break;
            case "DELETE":
                HttpDeleteWithBody delete = new HttpDeleteWithBody(uri);
                if (request.getBody() != null) {
                    delete.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
                }
                apacheRequest = delete;
                break;
            default:
                throw new OpenCodeException("Unsupported HTTP method: " + request.getMethod());
        }

        // setHeader replaces any earlier header with the same name, so the last entry for a name
        // wins.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            apacheRequest.setHeader(header.getKey(), header.getValue());
        }

        // Set after the caller's headers, so it overrides any Authorization header in the request.
        if (this.authorizationHeader != null) {
            apacheRequest.setHeader("Authorization", this.authorizationHeader);
        }

        return apacheRequest;
    }

    private URI buildUri(String url, Map<String, String> queryParams) throws Exception {
        URIBuilder uriBuilder = new URIBuilder(url);
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            uriBuilder.addParameter(param.getKey(), param.getValue());
        }
        return uriBuilder.build();
    }

    private Map<String, String> extractHeaders(CloseableHttpResponse response) {
        Map<String, String> headers = new LinkedHashMap<>();
        // A repeated header name keeps only its last value, so two Set-Cookie headers leave just
        // the second. Map order follows the order of the headers in the response.
        for (Header header : response.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    /**
     * Custom DELETE request class that allows a request body.
     */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        HttpDeleteWithBody(URI uri) {
            super();
            this.setURI(uri);
        }

        /**
         * The base class supplies entity support, which Apache's HttpDelete lacks. Reporting
         * DELETE here lets a DELETE request carry a body.
         */
        @Override
        public String getMethod() {
            return "DELETE";
        }
    }
}
