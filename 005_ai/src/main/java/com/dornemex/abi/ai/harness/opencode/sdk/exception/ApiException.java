package com.dornemex.abi.ai.harness.opencode.sdk.exception;

/**
 * Thrown when the OpenCode server answers with a non-2xx status.
 */
public class ApiException extends OpenCodeException {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super("OpenCode API error " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
