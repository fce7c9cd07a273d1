/*
 * Raised when access is forbidden. The message is passed through, and sub-code 104 gives code
 * 2020104.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Description: 禁止访问时抛出该异常
 * </p>
 *
 */
public class DBForbiddenException extends AbstractDBConnectException {
    private static final long serialVersionUID = 14496089719503855L;

    /**
     * @param message
     */
    public DBForbiddenException(String message) {
        super(message, ErrorCode.DB_FORBIDDEN);
    }
}
