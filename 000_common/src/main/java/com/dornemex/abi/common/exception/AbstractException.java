/*
 * Root checked exception carrying an integer error code that is fixed at construction. Its
 * constructors mirror Exception's, each with the code added. isExpectedStatus is false here, and
 * only subclasses can turn it on.
 */
package com.dornemex.abi.common.exception;

/**
 * Root of the checked exceptions of the server. Each carries the numeric error code that its
 * thrower passes; the answer to the client reports that code. Also built directly from a message
 * and a code.
 */
public class AbstractException extends Exception {

    private static final long serialVersionUID = 3871594023466912470L;

    /**
     * Final, so every constructor must supply it and it never changes afterwards.
     */
    private final int errorCode;

    public AbstractException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public AbstractException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public AbstractException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public AbstractException(String message, Throwable cause, int errorCode) {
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
