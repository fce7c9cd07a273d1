/*
 * Subject error carrying the subject NOT_FOUND code, with an optional message and isExpectedStatus
 * overridden to return true.
 */
package com.dornemex.abi.subject.exception;

/**
 * 主题不存在异常
 */
public class SubjectNotFoundException extends SubjectManagementException {

    private static final long serialVersionUID = 827215167136777395L;

    public SubjectNotFoundException() {
        super(SubjectErrorCode.NOT_FOUND);
    }

    public SubjectNotFoundException(String message) {
        super(message, SubjectErrorCode.NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
