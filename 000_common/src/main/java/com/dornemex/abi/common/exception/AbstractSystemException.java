/*
 * Abstract checked base that adds only a type of its own to AbstractException. Its protected
 * constructors forward message, cause and code unchanged, so instances come only from subclasses.
 */
package com.dornemex.abi.common.exception;

/**
 * Base of the exceptions of the system modules (subject, publish, schema, ...), each with the
 * error code of its module.
 */
public abstract class AbstractSystemException extends AbstractException {

    private static final long serialVersionUID = -1862349815072364953L;

    protected AbstractSystemException(int errorCode) {
        super(errorCode);
    }

    protected AbstractSystemException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected AbstractSystemException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    protected AbstractSystemException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
