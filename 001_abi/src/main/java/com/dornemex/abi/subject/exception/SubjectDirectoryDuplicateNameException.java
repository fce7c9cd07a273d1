/*
 * Thrown by saveDirectory and updateDirectory when checkNameExist finds a sibling with the same
 * name; it carries DUPLICATE_NAME and returns true from isExpectedStatus.
 */
package com.dornemex.abi.subject.exception;

/**
 * 目录同名异常
 */
public class SubjectDirectoryDuplicateNameException extends SubjectDirectoryManagementException {

    private static final long serialVersionUID = 3358127264912074893L;

    public SubjectDirectoryDuplicateNameException() {
        super(SubjectDirectoryErrorCode.DUPLICATE_NAME);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
