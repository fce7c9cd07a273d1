/*
 * Raised when a stored procedure name is duplicated. It carries no message, only sub-code 502,
 * which gives code 2020502, and it answers true to isExpectedStatus.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * <p>
 * Description: 存储过程名字重复异常
 * </p>
 *
 */
public class DBSPNameRepeatException extends AbstractDBSourceException {

    private static final long serialVersionUID = 3241398159438112948L;

    public DBSPNameRepeatException() {
        super(ErrorCode.DB_STOREDPROCEDURENAME_REPEAT);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
