/*
 * Export errors whose codes are 800000 plus a sub code; the cause-only constructor fixes the sub
 * code at 100 and skips the digit check.
 */
package com.dornemex.abi.core.exception;

/**
 * 导出需要的一些主动抛出的错误
 */
public class ExportException extends AnalysisException {
    private static final long serialVersionUID = -4345134478556508795L;

    public ExportException(Throwable cause) {
        // errorCode: 用来标识只是简单的直接传递错误信息
        super(cause, ErrorCode.EXPORT_ + 100);
    }

    /**
     * The sub code is checked only after super has run, because the super call must come first;
     * for example 42 gives 800042, while 1000 or -1 makes the constructor throw
     * IllegalArgumentException.
     */
    public ExportException(int subErrorCode) {
        super(ErrorCode.EXPORT_ + subErrorCode);
        checkSubErrorCode(subErrorCode, 3);
    }

    public ExportException(String message, int subErrorCode) {
        super(message, ErrorCode.EXPORT_ + subErrorCode);
        checkSubErrorCode(subErrorCode, 3);
    }

    public ExportException(Throwable cause, int subErrorCode) {
        super(cause, ErrorCode.EXPORT_ + subErrorCode);
        checkSubErrorCode(subErrorCode, 3);
    }

    public ExportException(String message, Throwable cause, int subErrorCode) {
        super(message, cause, ErrorCode.EXPORT_ + subErrorCode);
        checkSubErrorCode(subErrorCode, 3);
    }
}
