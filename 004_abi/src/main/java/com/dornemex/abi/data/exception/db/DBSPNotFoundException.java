/*
 * Raised when a stored procedure name cannot be found. The message is passed through, sub-code 504
 * gives code 2020504, and isExpectedStatus answers true.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * <p>
 * Description: 找不到存储过程名字异常
 * </p>
 *
 */
public class DBSPNotFoundException extends AbstractDBSourceException {

    private static final long serialVersionUID = 8190215200142407187L;

    /**
     * @param message
     */
    public DBSPNotFoundException(String message) {
        super(message, ErrorCode.DB_STOREDPROCEDURENAME_NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
