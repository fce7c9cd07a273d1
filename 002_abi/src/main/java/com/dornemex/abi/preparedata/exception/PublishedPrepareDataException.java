/*
 * Intermediate base for published-data failures, built like PrepareDataException. Protected
 * constructors let subclasses choose a code, while public ones without a code default to
 * PUBLISHED_EXCEPTION, 2103000.
 */
package com.dornemex.abi.preparedata.exception;

public class PublishedPrepareDataException extends PrepareDataException {

    private static final long serialVersionUID = -5363233890068068262L;

    protected PublishedPrepareDataException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }

    protected PublishedPrepareDataException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

    protected PublishedPrepareDataException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected PublishedPrepareDataException(int errorCode) {
        super(errorCode);
    }

    public PublishedPrepareDataException(String message) {
        super(message, ErrorCode.PUBLISHED_EXCEPTION);
    }

    public PublishedPrepareDataException(Throwable cause) {
        super(cause, ErrorCode.PUBLISHED_EXCEPTION);
    }

    public PublishedPrepareDataException(String message, Throwable cause) {
        super(message, cause, ErrorCode.PUBLISHED_EXCEPTION);
    }

    /**
     * Public form that lets callers set any code along with a cause; its argument order, code
     * first, differs from the protected (cause, code) form.
     */
    public PublishedPrepareDataException(int errorCode, Throwable cause) {
        super(cause, errorCode);
    }
}
