package com.dornemex.abi.data.exception.db;

import java.sql.SQLException;

/**
 * <p>
 * Description: 执行语句导致的异常
 * </p>
 *
 */
public class DBKSQLExcuseException extends DBExcuseException {



    /**
     * @param e
     * @param sql
     */
    public DBKSQLExcuseException(SQLException e,String sql) {
        // Adds the statement text to the message. The code stays 2020200.
        super(e,sql);
    }

}
