/*
 * Directory error carrying the DEPTH_EXCEEDED code, with isExpectedStatus overridden to return
 * true and only a no-argument constructor.
 */
package com.dornemex.abi.subject.exception;

/**
 * 目录树深度超出限制异常
 */
public class SubjectDirectoryDepthExceededException extends SubjectDirectoryManagementException {

    private static final long serialVersionUID = 8392123456789012345L;

    public SubjectDirectoryDepthExceededException() {
        super(SubjectDirectoryErrorCode.DEPTH_EXCEEDED);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
