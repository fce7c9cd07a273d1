package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: DBTableNotExistException.java
 * </p>
 * <p>
 * Description: DB数据库表不存在
 * </p>
 */
public class DBTableNotExistException extends AbstractDBConnectException {

    /**
     * @param message
     */
    public DBTableNotExistException(String message) {
        // The message is used as given, and the code is 2020108.
        super(message, ErrorCode.DB_TABLE_NOT_EXIST);
    }

}
