/*
 * Rejected execution: a wrapped cause gets MACRO_REJECT_EXECUTE, or the caller supplies both the
 * message and the code.
 */
package com.dornemex.abi.macro.exception;

public class MacroRejectExecuteException extends MacroException {


    public MacroRejectExecuteException(Throwable cause) {
        super(cause, ErrorCode.MACRO_REJECT_EXECUTE);
    }

    public MacroRejectExecuteException(String desc, int errorCode) {
        super(desc, errorCode);
    }
}
