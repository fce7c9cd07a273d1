package com.dornemex.abi.data.exception;

/**
 * <p>Description: 数据连接或获取时异常 </p>
 *
 */
public abstract class AbstractSourceException extends SubjectDataModelingException {

    private static final long serialVersionUID = -7688406507396290575L;

    /**
     * @param subErrorCode
     */
    public AbstractSourceException(int subErrorCode) {
        // Codes pass through unchanged. Subclasses add their own prefix first, or pass a complete
        // code, as UnSupportDataSourceException and OpenAPIException do.
        super(subErrorCode);
    }

    /**
     * @param message .
     * @param cause .
     * @param subErrorCode
     */
    public AbstractSourceException(String message, Throwable cause, int subErrorCode) {
        super(message, cause, subErrorCode);
    }

    /**
     * @param message
     * @param subErrorCode
     */
    public AbstractSourceException(String message, int subErrorCode) {
        super(message, subErrorCode);
    }

    /**
     * @param cause .
     * @param subErrorCode
     */
    public AbstractSourceException(Throwable cause, int subErrorCode) {
        super(cause, subErrorCode);
    }
}
