/*
 * OpenAPI source failures. Codes pass unchanged through AbstractSourceException, so they must
 * already be full values from OpenAPIErrorCode, such as 2061201.
 */
package com.dornemex.abi.data.exception.api;

import com.dornemex.abi.data.exception.AbstractSourceException;

/**
 * <p>
 * Description: 对外OpenAPI异常
 * </p>
 *
 */
public class OpenAPIException extends AbstractSourceException {
    private static final long serialVersionUID = -287256544285460485L;

    /**
     * @param subErrorCode
     */
    public OpenAPIException(int subErrorCode) {
        super(subErrorCode);
    }

    /**
     * @param ErrorCode
     * @param message
     */
    public OpenAPIException(int ErrorCode, String message) {
        super(message, ErrorCode);
    }

    // 2060000: OpenAPI通用错误码
    public OpenAPIException(String message) {
        // This is the same value as OPENAPI in the parent package's ErrorCode, which is
        // package-private and cannot be referenced from here.
        super(message, 2060000);
    }

}
