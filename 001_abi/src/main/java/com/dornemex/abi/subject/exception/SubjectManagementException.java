/*
 * Base for subject errors: a cause is wrapped under PROGRAM_EXCEPTION, a protected constructor
 * takes a bare code, and a public one pairs a message with a code.
 */
package com.dornemex.abi.subject.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class SubjectManagementException extends AbstractSystemException {

    private static final long serialVersionUID = -3946279827822223817L;

    public SubjectManagementException(Throwable cause) {
        super(cause, SubjectErrorCode.PROGRAM_EXCEPTION);
    }

    protected SubjectManagementException(int errorCode) {
        super(errorCode);
    }

    public SubjectManagementException(String message, int errorCode) {
        super(message, errorCode);
    }
}
