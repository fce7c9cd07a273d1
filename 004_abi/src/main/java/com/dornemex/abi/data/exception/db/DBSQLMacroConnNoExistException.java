/*
 * Raised when the connection a SQL macro refers to does not exist. The default sub-code
 * MACRO_VAL_NO_WORK (601) becomes 2013601 through AbstractMacroException.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractMacroException;

/**
 * DBSQL-Macro连接不存在
 */
public class DBSQLMacroConnNoExistException extends AbstractMacroException {

    /**
     * @param message
     * @param errorCode
     */
    protected DBSQLMacroConnNoExistException(String message, int errorCode) {
        // Lets subclasses pick another sub-code under the 2013000 base.
        super(message, errorCode);
    }

    public DBSQLMacroConnNoExistException() {
        super(ErrorCode.MACRO_VAL_NO_WORK);
    }

    public DBSQLMacroConnNoExistException(String macroId) {
        super(macroId, ErrorCode.MACRO_VAL_NO_WORK);
    }

}
