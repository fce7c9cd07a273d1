/*
 * Abstract checked base that adds nothing to AbstractException but a separate type to catch. Its
 * protected constructors pass message, cause and error code straight through, so only subclasses
 * can be built.
 */
package com.dornemex.abi.common.exception;

/**
 * Base of the exceptions that the data-access and integration layers (DAOs, reference handlers,
 * model parsing) declare, each with its error code.
 */
public abstract class AbstractIntegratedException extends AbstractException {

    private static final long serialVersionUID = -2215470329866710522L;

    protected AbstractIntegratedException(int errorCode) {
        super(errorCode);
    }

    protected AbstractIntegratedException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected AbstractIntegratedException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    protected AbstractIntegratedException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
