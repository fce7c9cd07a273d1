/*
 * Exception that carries MACRO_DB_NO_EXIST, with no message and no cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroDBConnectionNoExistException extends MacroException {

    public MacroDBConnectionNoExistException() {
        super(ErrorCode.MACRO_DB_NO_EXIST);
    }
}
