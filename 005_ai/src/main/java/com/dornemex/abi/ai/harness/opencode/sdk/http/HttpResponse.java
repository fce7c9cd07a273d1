package com.dornemex.abi.ai.harness.opencode.sdk.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * HTTP response wrapper.
 */
public class HttpResponse implements Closeable {

    /**
     * A response takes one of two shapes: a buffered body with a null stream, or a stream with a
     * null body.
     */
    private final int statusCode;
    private final Map<String, String> headers;
    private final String body;
    private final InputStream inputStream;
    private final Closeable underlyingResponse;
    /**
     * volatile because the action may be set on one thread while another thread calls abort or
     * close.
     */
    private volatile Runnable abortAction;

    public HttpResponse(int statusCode, Map<String, String> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.inputStream = null;
        this.underlyingResponse = null;
    }

    public HttpResponse(int statusCode, Map<String, String> headers, InputStream inputStream) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = null;
        this.inputStream = inputStream;
        this.underlyingResponse = null;
    }

    /**
     * Constructor for streaming responses that also holds a reference to the
     * underlying response for lifecycle management.
     *
     * @param statusCode the HTTP status code
     * @param headers the response headers
     * @param inputStream the response entity stream (may be null)
     * @param underlyingResponse the underlying response (may be null)
     */
    public HttpResponse(int statusCode, Map<String, String> headers,
                         InputStream inputStream, Closeable underlyingResponse) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = null;
        this.inputStream = inputStream;
        this.underlyingResponse = underlyingResponse;
    }

    public void setAbortAction(Runnable abortAction) {
        this.abortAction = abortAction;
    }

    public int getStatusCode() { return statusCode; }
    public Map<String, String> getHeaders() { return headers; }
    public String getBody() { return body; }
    public InputStream getInputStream() { return inputStream; }
    /**
     * Only 2xx counts as success, so 1xx, 3xx redirects and all errors return false.
     */
    public boolean isSuccessful() { return statusCode >= 200 && statusCode < 300; }

    /**
     * Abort the underlying HTTP request/response stream, if an abort action is set.
     */
    public void abort() {
        if (abortAction != null) {
            abortAction.run();
        }
    }

    @Override
    public void close() throws IOException {
        // Abort runs before the stream is closed, so an open-ended stream is cut off instead of
        // being read to its end. Close errors are swallowed, so close never actually throws.
        abort();
        if (inputStream != null) {
            try { inputStream.close(); } catch (IOException ignored) {}
        }
        if (underlyingResponse != null) {
            try { underlyingResponse.close(); } catch (IOException ignored) {}
        }
    }
}
