/*
 * Raised when access to the data center is denied. Both constructors use DB_CENTER_NO_PERMISSION
 * (106), giving code 2020106, with or without a message.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Description: 数据中心无访问权限时抛出该异常
 * </p>
 *
 */
public class DBCenterNoPermissionException extends AbstractDBConnectException {
    private static final long serialVersionUID = 14496089719503855L;

    public DBCenterNoPermissionException() {
        super(ErrorCode.DB_CENTER_NO_PERMISSION);
    }

    /**
     * @param message
     */
    public DBCenterNoPermissionException(String message) {
        super(message, ErrorCode.DB_CENTER_NO_PERMISSION);
    }
}
