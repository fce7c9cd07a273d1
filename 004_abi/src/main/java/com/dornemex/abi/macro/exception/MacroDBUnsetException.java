/*
 * Serializable macro exception that carries MACRO_DB_UNSET, with no message and no cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroDBUnsetException extends MacroException {
    private static final long serialVersionUID = 461828701325191634L;

    public MacroDBUnsetException() {
        super(ErrorCode.MACRO_DB_UNSET);
    }
}
