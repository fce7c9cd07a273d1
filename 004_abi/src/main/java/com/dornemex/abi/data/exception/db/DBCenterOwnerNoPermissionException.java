/*
 * Raised when the data center owner has no permission. It stores the owner name and uses sub-code
 * 107, which gives code 2020107.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Description: 数据中心所有者无访问权限时抛出该异常
 * </p>
 *
 */
public class DBCenterOwnerNoPermissionException extends AbstractDBConnectException {
    private static final long serialVersionUID = 14496089719503855L;

    private String ownerName;

    /**
     * @param ownerName
     */
    public DBCenterOwnerNoPermissionException(String ownerName) {
        super(ErrorCode.DB_CENTER_OWNER_NO_PERMISSION);
        this.ownerName = ownerName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * 以所有者名称作为异常信息
     */
    @Override
    public String getMessage() {
        // No message reaches the superclass, so the owner name is the whole message, and it is
        // null when null was passed in.
        return ownerName;
    }
}
