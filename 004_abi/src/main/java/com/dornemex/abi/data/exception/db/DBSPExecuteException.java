package com.dornemex.abi.data.exception.db;

import java.sql.SQLException;

/**
 * <p>
 * Description: 执行存储过程导致的异常
 * </p>
 *
 */
public class DBSPExecuteException extends DBExcuseException {

    /**
     * @param e
     */
    public DBSPExecuteException(SQLException e) {
        // Same message and code 2020200 as DBExcuseException, but without the statement text.
        super(e);
    }

}
