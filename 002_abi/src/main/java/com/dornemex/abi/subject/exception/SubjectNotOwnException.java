/*
 * Exception raised when a subject is not owned by the caller, with a fixed message and the not-own
 * error code; it is always flagged as expected.
 */
package com.dornemex.abi.subject.exception;

import com.dornemex.abi.data.exception.SubjectDataModelingException;

public class SubjectNotOwnException extends SubjectDataModelingException {

    private static final long serialVersionUID = 6317654023223288301L;

    public SubjectNotOwnException() {
        super("Subject not own.", ErrorCode.SUBJECT_NOT_OWN);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
