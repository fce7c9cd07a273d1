/*
 * Raised when a statement fails to execute. Every constructor renders the failure through the
 * SQLExceptionMessage templates of AbstractDBSourceException and uses sub-code EXCUSE (200),
 * giving 2020200. DBKSQLExcuseException, DBSQLExcuseException and DBSPExecuteException reuse these
 * constructors, and isExpectedStatus answers true.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

import java.sql.SQLException;

/**
 * <p>
 * Description: 执行语句导致的异常
 * </p>
 *
 */
public class DBExcuseException extends AbstractDBSourceException {

    private static final long serialVersionUID = -7696445284815435564L;

    /**
     * @param e
     */
    public DBExcuseException(SQLException e) {
        super(
                String.format(
                        AbstractDBSourceException.SQLExceptionMessage,
                        e.getMessage(),
                        e.getErrorCode(),
                        e.getSQLState()),
                ErrorCode.EXCUSE);
    }

    /**
     * A non-SQL exception has no vendor code or state, so 0 and "0" fill them, for example
     * "timeout(ErrorCode:0,SQLState:0)".
     */
    public DBExcuseException(Exception e) {
        super(
                String.format(
                        AbstractDBSourceException.SQLExceptionMessage,
                        e.getMessage(),
                        0,
                        "0"),
                ErrorCode.EXCUSE);
    }

    /**
     * Uses the longer template, which appends the executed SQL after the code and state.
     */
    public DBExcuseException(SQLException e, String executeSql) {
        super(
                String.format(
                        AbstractDBSourceException.SQLExceptionMessageWithExecuteSql,
                        e.getMessage(),
                        e.getErrorCode(),
                        e.getSQLState(),
                        executeSql),
                ErrorCode.EXCUSE);
    }

    /**
     * Lets callers supply the message, error code and SQLState directly when no SQLException is at
     * hand.
     */
    public DBExcuseException(String message, int errorCode, String sqlState) {
        super(
                String.format(
                        AbstractDBSourceException.SQLExceptionMessage,
                        message,
                        errorCode,
                        sqlState),
                ErrorCode.EXCUSE);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
