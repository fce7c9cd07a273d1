/*
 * Signals a model that could not be parsed; every constructor fixes the code to
 * ErrorCode.MODEL_PARSE (2011002), which goes unchanged to the root exception, and they differ
 * only in keeping a message, a cause or both.
 */
package com.dornemex.abi.data.exception;

/**
 * <p>Description: 模型解析异常</p>
 *
 */
public class ModelParseException extends SubjectDataModelingException {
    private static final long serialVersionUID = -5838638363094728616L;

    /**
     * @param message .
     */
    public ModelParseException(String message) {
        super(message,ErrorCode.MODEL_PARSE);
    }

    /**
     * @param cause
     */
    public ModelParseException(Throwable cause) {
        super(cause,ErrorCode.MODEL_PARSE);
    }

    /**
     * @param message .
     * @param cause .
     */
    public ModelParseException(String message, Throwable cause) {
        super(message,cause, ErrorCode.MODEL_PARSE);
    }
}
