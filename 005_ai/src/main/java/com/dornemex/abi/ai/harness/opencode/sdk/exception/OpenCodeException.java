package com.dornemex.abi.ai.harness.opencode.sdk.exception;

/**
 * Base unchecked exception of the OpenCode SDK.
 */
public class OpenCodeException extends RuntimeException {

    public OpenCodeException(String message) {
        super(message);
    }

    public OpenCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
