/*
 * Unchecked exception carrying a SemanticQueryErrorCode, so a caller can branch on the failing
 * step rather than on the message text.
 */
package com.dornemex.abi.ai.recall.data.semantic;

/**
 * 语义查询域统一异常。
 */
public class SemanticQueryException extends RuntimeException {

    /**
     * Set once in either constructor and never changed afterwards.
     */
    private final SemanticQueryErrorCode errorCode;

    public SemanticQueryException(SemanticQueryErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SemanticQueryException(SemanticQueryErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SemanticQueryErrorCode getErrorCode() {
        return errorCode;
    }
}
