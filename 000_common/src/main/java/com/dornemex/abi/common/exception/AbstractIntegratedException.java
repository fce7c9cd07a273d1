package com.dornemex.abi.common.exception;

/**
 * Root of the checked exceptions of the server. Each carries the numeric error code that its
 * thrower passes; the answer to the client reports that code.
 */
public abstract class AbstractIntegratedException extends Exception {

    private static final long serialVersionUID = -2215470329866710522L;

    private final int errorCode;

    protected AbstractIntegratedException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    protected AbstractIntegratedException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    protected AbstractIntegratedException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    protected AbstractIntegratedException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Whether the error is an expected state of the business (shown to the user as is) rather
     * than a program fault. Subclasses for such states override it.
     */
    public boolean isExpectedStatus() {
        return false;
    }
}
