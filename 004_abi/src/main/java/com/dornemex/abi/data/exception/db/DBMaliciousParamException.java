/*
 * Raised for a database parameter rejected as malicious; sub-code MALICIOUS_PARAM (601) gives code
 * 2020601.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Description: 有恶意参数异常
 * </p>
 *
 */
public class DBMaliciousParamException extends AbstractDBConnectException {
    private static final long serialVersionUID = 14496089719503855L;

    /**
     * @param message
     */
    public DBMaliciousParamException(String message) {
        super(message, ErrorCode.MALICIOUS_PARAM);
    }
}
