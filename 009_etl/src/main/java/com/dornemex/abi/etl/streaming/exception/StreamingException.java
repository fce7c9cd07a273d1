/*
 * Checked exception for streaming failures that carries a string error code next to the message.
 * The ErrorCode constructors keep only the text from getCode(), so callers always read the code
 * back as a String.
 */
package com.dornemex.abi.etl.streaming.exception;

import com.dornemex.abi.etl.batch.api.ErrorCode;

/**
 * Streaming 异常基类
 */
public class StreamingException extends Exception {
    
    private final String errorCode;
    
    public StreamingException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public StreamingException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
    
    /**
     * A null ErrorCode throws NullPointerException here, whereas the String constructors accept a
     * null code.
     */
    public StreamingException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode.getCode();
    }
    
    public StreamingException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode.getCode();
    }
    
    public String getErrorCode() {
        return errorCode;
    }
    
    @Override
    public String toString() {
        // Shows the code first, for example "StreamingException[NULL_INPUT]: Input stream cannot
        // be null".
        return String.format("StreamingException[%s]: %s", errorCode, getMessage());
    }
}
