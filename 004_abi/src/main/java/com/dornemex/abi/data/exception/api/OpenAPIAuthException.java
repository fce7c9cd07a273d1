/*
 * Authentication failures of the OpenAPI source: the int constructors pass a full code such as
 * 2061302 on unchanged, and the message-only one defaults to AUTH_REQUEST_HEAD_ERROR (2061301).
 */
package com.dornemex.abi.data.exception.api;

/**
 * 认证相关的异常
 */
public class OpenAPIAuthException extends OpenAPIException {

    private static final long serialVersionUID = -1L;

    /**
     * @param ErrorCode
     */
    public OpenAPIAuthException(int ErrorCode) {
        super(ErrorCode);
    }

    /**
     * @param ErrorCode
     * @param message
     */
    public OpenAPIAuthException(int ErrorCode, String message) {
        super(ErrorCode, message);
    }

    public OpenAPIAuthException(String message) {
        super(OpenAPIErrorCode.AUTH_REQUEST_HEAD_ERROR, message);
    }

}
