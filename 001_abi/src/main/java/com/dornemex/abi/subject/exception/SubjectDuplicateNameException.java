/*
 * Subject name clash carrying the subject DUPLICATE_NAME code, with an optional message;
 * isExpectedStatus is overridden to return true.
 */
package com.dornemex.abi.subject.exception;

/**
 * 同名冲突
 */
public class SubjectDuplicateNameException extends SubjectManagementException {

    private static final long serialVersionUID = 835222413305497464L;

    public SubjectDuplicateNameException() {
        super(SubjectErrorCode.DUPLICATE_NAME);
    }

    public SubjectDuplicateNameException(String message) {
        super(message, SubjectErrorCode.DUPLICATE_NAME);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
