/*
 * Raised when a database connection cannot be opened; sub-code CONNECT_OPEN (101) gives code
 * 2020101. A message taken from an SQLException is expanded with its vendor error code and
 * SQLState, either by changeMessage in the constructor or by the failOpen factory.
 */
package com.dornemex.abi.data.exception.db;

import java.sql.SQLException;

public class DBConnectionOpenException extends AbstractDBConnectException {

    private static final long serialVersionUID = -1010948270144911267L;

    //这里这样做是因为 SQLException getMessage 关键信息未输出，需要重新组装下错误信息
    private static String changeMessage(Throwable e) {
        // Any other Throwable keeps its own message unchanged, which may be null.
        String message = e.getMessage();
        if (e instanceof SQLException) {
            SQLException sqlException = (SQLException) e;
            int errorCode = sqlException.getErrorCode();
            String sqlState = sqlException.getSQLState();
            message = String.format("%s(ErrorCode:%s,SQLState:%s)", message, errorCode, sqlState);
        }
        return message;
    }

    /**
     * @param e
     */
    public DBConnectionOpenException(Throwable e) {
        super(changeMessage(e), ErrorCode.CONNECT_OPEN);
    }

    public DBConnectionOpenException(Throwable e, String message) {
        super(message, ErrorCode.CONNECT_OPEN);
    }

    public DBConnectionOpenException(String msg) {
        super(msg, ErrorCode.CONNECT_OPEN);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }

    // 组装包含错误码和SQLState的信息
    public static DBConnectionOpenException failOpen(SQLException e) {
        // Builds the same text as changeMessage, for example "Login
        // failed(ErrorCode:17,SQLState:08001)".
        String message = String.format("%s(ErrorCode:%s,SQLState:%s)", e.getMessage(), e.getErrorCode(), e.getSQLState());
        return new DBConnectionOpenException(e, message);
    }
}
