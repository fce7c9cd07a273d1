/*
 * Checked exception for runtime setup; the second constructor takes the cause first, then the
 * message.
 */
package com.dornemex.abi.common.jsengine.exception;

/**
 * Raised when no JavaScript engine is available, a script can't be loaded or a script fails.
 */
public class JavaScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public JavaScriptException(String message) {
        super(message);
    }

    public JavaScriptException(Throwable cause, String message) {
        super(message, cause);
    }
}
