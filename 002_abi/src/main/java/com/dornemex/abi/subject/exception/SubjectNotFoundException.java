/*
 * Exception raised when a subject cannot be found, carrying the not-found error code with either a
 * default message or one the caller supplies.
 */
package com.dornemex.abi.subject.exception;

import com.dornemex.abi.data.exception.SubjectDataModelingException;

public class SubjectNotFoundException extends SubjectDataModelingException {

    private static final long serialVersionUID = 6317654023223288300L;

    public SubjectNotFoundException(){
        super("Subject not found.", ErrorCode.SUBJECT_NOT_FOUND);
    }

    /**
     * Lets the caller give a more specific message; the error code stays the same as in the
     * no-argument form.
     */
    public SubjectNotFoundException(String msg){
        super(msg, ErrorCode.SUBJECT_NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
