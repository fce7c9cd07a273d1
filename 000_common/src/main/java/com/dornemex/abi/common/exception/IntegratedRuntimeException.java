/*
 * Unchecked exception that needs no throws clause; unlike AbstractException it has no error code,
 * and its constructors forward message and cause unchanged.
 */
package com.dornemex.abi.common.exception;

/**
 * Unchecked exception for failures that the caller can't recover from (lock time-outs, missing
 * content, wrapped checked exceptions).
 */
public class IntegratedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6421998650372418839L;

    public IntegratedRuntimeException(String message) {
        super(message);
    }

    public IntegratedRuntimeException(Throwable cause) {
        super(cause);
    }

    public IntegratedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
