/*
 * Carries an ErrorCode together with a message of the form "[code] message: detail". The
 * constructor is private, so instances come only from the static factories. The of factories build
 * errors with no cause. The wrap factories attach a cause, and the two-argument wrap reuses the
 * cause's own message as the detail.
 */
package com.dornemex.abi.duckdb.exception;

/**
 * DuckDB 异常
 * 携带错误码，通过 of / wrap 工厂方法创建
 */
public class DuckDBException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private DuckDBException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public static DuckDBException of(ErrorCode errorCode) {
        return new DuckDBException(errorCode, buildMessage(errorCode, null), null);
    }

    public static DuckDBException of(ErrorCode errorCode, String detail) {
        return new DuckDBException(errorCode, buildMessage(errorCode, detail), null);
    }

    public static DuckDBException wrap(ErrorCode errorCode, Throwable cause) {
        return new DuckDBException(errorCode, buildMessage(errorCode, cause != null ? cause.getMessage() : null), cause);
    }

    public static DuckDBException wrap(ErrorCode errorCode, String detail, Throwable cause) {
        return new DuckDBException(errorCode, buildMessage(errorCode, detail), cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * A null or empty detail leaves just the prefix; for example, code E1 with message "fail" and
     * detail "x" gives "[E1] fail: x", while detail "" gives "[E1] fail".
     */
    private static String buildMessage(ErrorCode errorCode, String detail) {
        String message = "[" + errorCode.getCode() + "] " + errorCode.getMessage();
        return detail == null || detail.isEmpty() ? message : message + ": " + detail;
    }
}
