/*
 * Base for the directory errors: the public constructor wraps a cause under PROGRAM_EXCEPTION, and
 * the protected one lets subclasses pass their own code.
 */
package com.dornemex.abi.subject.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 分析主题目录相关系统异常
 */
public class SubjectDirectoryManagementException extends AbstractSystemException {

    private static final long serialVersionUID = -5132081736694832219L;

    public SubjectDirectoryManagementException(Throwable cause) {
        super(cause, SubjectDirectoryErrorCode.PROGRAM_EXCEPTION);
    }

    protected SubjectDirectoryManagementException(int errorCode) {
        super(errorCode);
    }
}
