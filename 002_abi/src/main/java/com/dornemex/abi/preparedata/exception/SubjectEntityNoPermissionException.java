/*
 * Code 2101006 in three forms: bare, wrapping a cause, or with a message. No constructor takes
 * both a message and a cause.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectEntityNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    public SubjectEntityNoPermissionException() {
        super(ErrorCode.SUBJECT_ENTITY_NO_PERMISSION);
    }
    public SubjectEntityNoPermissionException(Throwable e) {
        super(e,ErrorCode.SUBJECT_ENTITY_NO_PERMISSION);
    }
    public SubjectEntityNoPermissionException(String message) {
        super(message, ErrorCode.SUBJECT_ENTITY_NO_PERMISSION);
    }
    
}
