/*
 * Execution failure: wrapping a cause always gives MACRO_EXECUTE_FAILED, while the int constructor
 * lets the caller pick any code.
 */
package com.dornemex.abi.macro.exception;

public class MacroExecuteException extends MacroException {

    private static final long serialVersionUID = 5076804666012962234L;

    public MacroExecuteException(Throwable cause) {
        super(cause, ErrorCode.MACRO_EXECUTE_FAILED);
    }

    public MacroExecuteException(int errorCode) {
        super(errorCode);
    }
}
