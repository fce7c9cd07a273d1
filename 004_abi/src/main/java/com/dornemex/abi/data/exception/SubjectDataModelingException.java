/*
 * Root of the subject data modeling exceptions; it forwards a message, a cause and a code to
 * AbstractSystemException. The protected constructors take a complete code chosen by subclasses,
 * while the two public ones fix it to ErrorCode.PROGRAM_ERROR (2099000) for general program
 * errors.
 */
package com.dornemex.abi.data.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * <p>Title: SubjectDataModelingException.java</p>
 * 
 * <p>Description: 主题建模根异常</p>
 *
 */
public class SubjectDataModelingException extends AbstractSystemException {
    private static final long serialVersionUID = 7259204814090618311L;

    /**
     * @param ErrorCode
     */
    protected SubjectDataModelingException(int ErrorCode) {
        super(ErrorCode);
    }

    /**
     * @param message .
     * @param cause .
     * @param ErrorCode
     */
    protected SubjectDataModelingException(String message, Throwable cause, int ErrorCode) {
        super(message, cause, ErrorCode);
    }

    /**
     * @param message
     * @param ErrorCode
     */
    protected SubjectDataModelingException(String message, int ErrorCode) {
        super(message, ErrorCode);
    }

    /**
     * @param cause .
     * @param ErrorCode
     */
    protected SubjectDataModelingException(Throwable cause, int ErrorCode) {
        super(cause, ErrorCode);
    }

    /**
     * @param cause
     */
    public SubjectDataModelingException(Throwable cause) {
        super(cause, ErrorCode.PROGRAM_ERROR);
    }

    /**
     * @param message .
     */
    public SubjectDataModelingException(String message) {
        super(message, ErrorCode.PROGRAM_ERROR);
    }
}
