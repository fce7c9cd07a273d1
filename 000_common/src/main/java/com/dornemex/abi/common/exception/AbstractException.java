package com.dornemex.abi.common.exception;

/**
 * Business exception with an error code; also built directly from a message and a code.
 */
public class AbstractException extends AbstractIntegratedException {

    private static final long serialVersionUID = 3871594023466912470L;

    public AbstractException(int errorCode) {
        super(errorCode);
    }

    public AbstractException(String message, int errorCode) {
        super(message, errorCode);
    }

    public AbstractException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    public AbstractException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
