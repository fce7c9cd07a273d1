/*
 * Base for database failures: each constructor adds ErrorCode.DB (2020000) to a sub-code before
 * passing it up, so sub-code 200 becomes 2020200. The two templates render a driver message with
 * its vendor error code and SQLState, and the second also appends the executed SQL text.
 * parseSQLException turns a raised SQLException into one of these exceptions.
 */
package com.dornemex.abi.data.exception;

import com.dornemex.abi.data.exception.db.DBExcuseException;

import java.sql.SQLException;

/**
 * <p>Description: 数据处理过程中，连接类异常或 SQL 执行异常 </p>
 *
 */
public abstract class AbstractDBSourceException extends AbstractSourceException {
    private static final long serialVersionUID = -8364848424232992472L;

    /**
     * sql执行异常处理
     */
    protected static final String SQLExceptionMessage = "%s(ErrorCode:%s,SQLState:%s)";
    /**
     * sql执行异常处理
     */
    protected static final String SQLExceptionMessageWithExecuteSql = "%s(ErrorCode:%s,SQLState:%s),executeSql:%s";

    /**
     * @param subErrorCode
     */
    public AbstractDBSourceException(int subErrorCode) {
        super(ErrorCode.DB + subErrorCode);
    }

    /**
     * @param message .
     * @param cause .
     * @param subErrorCode
     */
    public AbstractDBSourceException(String message, Throwable cause, int subErrorCode) {
        super(message, cause, ErrorCode.DB + subErrorCode);
    }

    /**
     * @param message
     * @param subErrorCode
     */
    public AbstractDBSourceException(String message, int subErrorCode) {
        super(message, ErrorCode.DB + subErrorCode);
    }

    /**
     * @param cause .
     * @param subErrorCode
     */
    public AbstractDBSourceException(Throwable cause, int subErrorCode) {
        super(cause, ErrorCode.DB + subErrorCode);
    }

    /**
     * Returns the cause unchanged when a database exception was wrapped inside the SQLException,
     * so its own code survives; otherwise it wraps the SQLException in DBExcuseException, whose
     * code is 2020200.
     */
    public static AbstractDBSourceException parseSQLException(SQLException e)
        throws AbstractDBSourceException {
        Throwable cause = e.getCause();
        return cause instanceof AbstractDBSourceException ? (AbstractDBSourceException) cause
                : new DBExcuseException(e);
    }
}
