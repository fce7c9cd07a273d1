/*
 * Macro exception whose error code is chosen by the caller, with no message.
 */
package com.dornemex.abi.macro.exception;

public class MacroDbCenterException extends MacroException {

    public MacroDbCenterException(int errorCode) {
        super(errorCode);
    }
}
