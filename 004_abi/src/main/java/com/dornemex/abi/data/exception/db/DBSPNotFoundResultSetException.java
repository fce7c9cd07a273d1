/*
 * Raised when a stored procedure returns no result set. Sub-code 501 gives code 2020501, and
 * isExpectedStatus answers true.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * @description 没有找到结果集 表示该存储过程没有返回结果集
 */
public class DBSPNotFoundResultSetException extends AbstractDBSourceException {

    private static final long serialVersionUID = 3241398159438112945L;

    /**
     * @param e
     */
    public DBSPNotFoundResultSetException(Exception e) {
        // Keeps the wrapped exception as cause and reuses its message, which may be null.
        super(e.getMessage(), e, ErrorCode.DB_NOT_FOUND_RESULTSET);
    }

    public DBSPNotFoundResultSetException(String message) {
        super(message, ErrorCode.DB_NOT_FOUND_RESULTSET);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
