/*
 * Checked exception for failed transforms that carries a string error code alongside the message.
 * Constructors accept either a raw code string or an ErrorCode, whose getCode() value is stored,
 * so getErrorCode always returns a string.
 */
package com.dornemex.abi.etl.batch.exception;

import com.dornemex.abi.etl.batch.api.ErrorCode;

/**
 * 转换异常
 */
public class TransformException extends Exception {

    private final String errorCode;

    public TransformException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public TransformException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public TransformException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode.getCode();
    }

    public TransformException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode.getCode();
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Formats as TransformException[<code>]: <message>; a null code or message prints as the
        // text null.
        return String.format("TransformException[%s]: %s", errorCode, getMessage());
    }
}
