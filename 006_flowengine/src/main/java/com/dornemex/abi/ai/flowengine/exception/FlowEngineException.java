/*
 * Unchecked, so callers need not declare it; the constructors hand a message, a cause or both to
 * RuntimeException.
 */
package com.dornemex.abi.ai.flowengine.exception;

/**
 * Unchecked error of the flow engine; nodes, variables and the runtime throw it.
 */
public class FlowEngineException extends RuntimeException {

    public FlowEngineException(String message) {
        super(message);
    }

    public FlowEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowEngineException(Throwable cause) {
        super(cause);
    }
}
