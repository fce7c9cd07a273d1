/*
 * Intermediate base for subject failures, built like PrepareDataException. Protected constructors
 * take a subclass's code, and the two public ones fall back to SUBJECT_EXCEPTION, 2101000.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectPrepareDataException extends PrepareDataException {

    private static final long serialVersionUID = 1349957105659180290L;
    
    protected SubjectPrepareDataException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }
    
    protected SubjectPrepareDataException(Throwable e, int errorCode) {
        super(e, errorCode);
    }
    
    protected SubjectPrepareDataException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected SubjectPrepareDataException(int errorCode) {
        super(errorCode);
    }

    /**
     * Generic subject forms for callers without a specific code; both require a cause.
     */
    public SubjectPrepareDataException(Throwable cause) {
        super(cause, ErrorCode.SUBJECT_EXCEPTION);
    }
    
    public SubjectPrepareDataException(String message, Throwable cause) {
        super(message, cause, ErrorCode.SUBJECT_EXCEPTION);
    }
}
