/*
 * Raised when a SQL macro fails to execute. The public constructors use sub-code 601, giving code
 * 2013601, and take the macro id as message when one is given.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractMacroException;

/**
 * DBSQL-Macro执行异常
 */
public class DBSQLMacroExecuteException extends AbstractMacroException {

    /**
     * @param message
     * @param errorCode
     */
    protected DBSQLMacroExecuteException(String message, int errorCode) {
        super(message, errorCode);
    }

    public DBSQLMacroExecuteException() {
        super(ErrorCode.MACRO_VAL_NO_WORK);
    }

    public DBSQLMacroExecuteException(String macroId) {
        super(macroId, ErrorCode.MACRO_VAL_NO_WORK);
    }

}
