/*
 * Directory error carrying the INVALID_PARENT code, with isExpectedStatus overridden to return
 * true and only a no-argument constructor.
 */
package com.dornemex.abi.subject.exception;

/**
 * 上级目录无效异常
 */
public class SubjectDirectoryInvalidParentException extends SubjectDirectoryManagementException {

    private static final long serialVersionUID = 7583920183649203456L;

    public SubjectDirectoryInvalidParentException() {
        super(SubjectDirectoryErrorCode.INVALID_PARENT);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
