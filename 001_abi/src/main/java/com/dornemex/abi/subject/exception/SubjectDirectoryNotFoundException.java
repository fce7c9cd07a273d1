/*
 * Directory error carrying the NOT_FOUND code, with isExpectedStatus overridden to return true and
 * no message.
 */
package com.dornemex.abi.subject.exception;

/**
 * 目录不存在异常
 */
public class SubjectDirectoryNotFoundException extends SubjectDirectoryManagementException {

    private static final long serialVersionUID = -1268052816354423710L;

    public SubjectDirectoryNotFoundException() {
        super(SubjectDirectoryErrorCode.NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
