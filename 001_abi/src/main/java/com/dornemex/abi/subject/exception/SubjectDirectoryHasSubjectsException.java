/*
 * Directory error carrying the HAS_SUBJECTS code, with isExpectedStatus overridden to return true
 * and only a no-argument constructor.
 */
package com.dornemex.abi.subject.exception;

/**
 * 目录下存在关联的分析主题异常
 */
public class SubjectDirectoryHasSubjectsException extends SubjectDirectoryManagementException {

    private static final long serialVersionUID = -3358127264912074893L;

    public SubjectDirectoryHasSubjectsException() {
        super(SubjectDirectoryErrorCode.HAS_SUBJECTS);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
