/*
 * Checked exception that only wraps a cause, adding no message or code of its own.
 */
package com.dornemex.abi.engine.exception;

/**
 * 直连引擎异常
 */
public class DirectEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public DirectEngineException(Throwable cause) {
        super(cause);
    }
}
