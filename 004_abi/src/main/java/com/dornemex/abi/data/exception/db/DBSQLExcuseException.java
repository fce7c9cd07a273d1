package com.dornemex.abi.data.exception.db;

import java.sql.SQLException;

/**
 * <p>
 * Description: 执行语句导致的异常
 * </p>
 *
 */
public class DBSQLExcuseException extends DBExcuseException {



    /**
     * @param e
     * @param sql
     */
    public DBSQLExcuseException(SQLException e,String sql) {
        // Same as DBKSQLExcuseException: the statement is appended and the code is 2020200.
        super(e,sql);
    }

}
