/*
 * Signals that data traversal timed out; every constructor uses code 402299 and differs only in
 * whether a message, a cause, both or neither reach the base class.
 */
package com.dornemex.abi.core.exception;

public class DataTraversalTimeoutException extends AnalysisException {
    private static final long serialVersionUID = 1017882296182499176L;

    public DataTraversalTimeoutException() {
        super(ErrorCode.DATA_TRAVERSAL_TIMEOUT);
    }

    public DataTraversalTimeoutException(String message, Throwable cause) {
        super(message, cause, ErrorCode.DATA_TRAVERSAL_TIMEOUT);
    }

    public DataTraversalTimeoutException(String message) {
        super(message, ErrorCode.DATA_TRAVERSAL_TIMEOUT);
    }

    public DataTraversalTimeoutException(Throwable cause) {
        super(cause, ErrorCode.DATA_TRAVERSAL_TIMEOUT);
    }

}
